// Stand-in for the host's report archiver: keeps, in memory, which probe request belongs to which central request and probe.
package com.adventnet.me.opmanager.server.reports;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportsArchiverHandler
{
    private static final ReportsArchiverHandler INSTANCE = new ReportsArchiverHandler();
    public final Map<String, Long> probeRequestIDs = new ConcurrentHashMap<>();

    public static ReportsArchiverHandler getInstance()
    {
        return INSTANCE;
    }

    public void setRequestIDVsProbeRequestID(long requestID, String probeID, Long probeRequestID)
    {
        probeRequestIDs.put(requestID + "_" + probeID, probeRequestID);
    }
}
