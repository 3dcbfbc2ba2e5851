// Stand-in for the host's on-demand report runner on a probe: the report engine is not present here; the request is only logged.
package com.manageengine.opmanager.server.advancedreports.ondemandreports.probe;

import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;

import java.util.logging.Logger;

public class OnDemandReportRequestHandler
{
    public void handleRequest(OnDemandReportBuilder builder)
    {
        Logger.getLogger("opm.reports").info("on-demand report request received: " + builder);
    }
}
