// Stand-in for the host's performance-group utility: no poll-to-group map is kept here (no-op).
package com.adventnet.me.opmanager.server.perfGroup;

import com.adventnet.nms.poll.PolledData;

public class PerfGroupUtil {
    private static final PerfGroupUtil INSTANCE = new PerfGroupUtil();

    public static PerfGroupUtil getInstance() {
        return INSTANCE;
    }

    public void deleteFromPerfGroupToPollMapForPD(PolledData pd) {
    }
}
