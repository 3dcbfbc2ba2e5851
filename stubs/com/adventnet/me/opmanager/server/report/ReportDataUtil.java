// Stand-in for the host's report data utility: no MSP customer scoping here, so no probe is authorized for a customer user.
package com.adventnet.me.opmanager.server.report;

public class ReportDataUtil {
    private static final ReportDataUtil INSTANCE = new ReportDataUtil();

    public static ReportDataUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAuthorizedMSPProbeIDsForUser(Long userID, String probeIDs) {
        return false;
    }
}
