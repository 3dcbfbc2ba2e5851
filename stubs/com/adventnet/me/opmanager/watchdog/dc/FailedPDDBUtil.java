// Stand-in for the host's failed-poll records: none are kept here; no-ops.
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedPDDBUtil {
    private static final FailedPDDBUtil INSTANCE = new FailedPDDBUtil();

    public static FailedPDDBUtil getInstance() {
        return INSTANCE;
    }

    public void removeProbeSpecificFailedPDs(long probeId) {
    }

    public void removeProbeSpecificFailedCred(long probeId) {
    }
}
