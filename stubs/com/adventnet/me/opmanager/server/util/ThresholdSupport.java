// Stand-in for the host's threshold support: new names are "<time>_<n>"; nothing here reads the in-memory threshold store, so it keeps nothing.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.poll.ThresholdObject;

public class ThresholdSupport {
    private static final ThresholdSupport INSTANCE = new ThresholdSupport();
    private long last;

    public static ThresholdSupport getInstance() {
        return INSTANCE;
    }

    public synchronized String getThresholdName(int incrementNumber) {
        last = Math.max(last + 1, System.currentTimeMillis());
        return last + "_" + incrementNumber;
    }

    public void addThresholdObjectInMemory(ThresholdObject thresh) {
    }
}
