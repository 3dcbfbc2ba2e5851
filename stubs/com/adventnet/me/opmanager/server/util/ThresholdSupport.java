// Stand-in for the host's threshold support: new names are "<time>_<n>"; the in-memory threshold store is a map.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.poll.ThresholdObject;
import java.util.concurrent.ConcurrentHashMap;

public class ThresholdSupport
{
    private static final ThresholdSupport INSTANCE = new ThresholdSupport();
    private final ConcurrentHashMap<String, ThresholdObject> thresholds = new ConcurrentHashMap<>();
    private long last;

    public static ThresholdSupport getInstance()
    {
        return INSTANCE;
    }

    public synchronized String getThresholdName(int incrementNumber)
    {
        last = Math.max(last + 1, System.currentTimeMillis());
        return last + "_" + incrementNumber;
    }

    public void addThresholdObjectInMemory(ThresholdObject thresh)
    {
        thresholds.put(thresh.getName(), thresh);
    }
}
