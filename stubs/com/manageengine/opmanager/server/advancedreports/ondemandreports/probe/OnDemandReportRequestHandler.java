// Stand-in for the host's on-demand report runner on a probe: the report engine is not present here; answers the central with one message naming the report it was asked for.
package com.manageengine.opmanager.server.advancedreports.ondemandreports.probe;

import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnDemandReportRequestHandler {
    public void handleRequest(OnDemandReportBuilder builder) {
        Map<String, Object> message = new HashMap<>();
        message.put("REPORTID", builder.getReportId());
        message.put("DATASOURCETYPE", builder.getQueryMetaData().getDataSourceType());
        List<Map<String, Object>> messages = new ArrayList<>();
        messages.add(message);
        ITOMEEDataTransfer.getInstance().sendData("add", messages, 28, null);
    }
}
