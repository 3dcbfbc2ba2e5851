// Stand-in for the host's trap utility: no trap device cache here; no-op.
package com.adventnet.nms.eventdb;

public class TrapUtil {
    private static final TrapUtil INSTANCE = new TrapUtil();

    public static TrapUtil getInstance() {
        return INSTANCE;
    }

    public void loadTrapDevicesCache() {
    }
}
