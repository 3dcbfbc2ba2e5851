// Stand-in for the host's report archiver: nothing here reads which probe request belongs to which central request and probe, so it is not kept.
package com.adventnet.me.opmanager.server.reports;

public class ReportsArchiverHandler {
    private static final ReportsArchiverHandler INSTANCE = new ReportsArchiverHandler();

    public static ReportsArchiverHandler getInstance() {
        return INSTANCE;
    }

    public void setRequestIDVsProbeRequestID(long requestID, String probeID, Long probeRequestID) {
    }
}
