// Stand-in for the host's alarm API: the host's alarm operations are not present here; unless the call is part of a multi-probe request, it answers with a JSON result.
package com.adventnet.me.opmanager.server.api.handler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class AlarmApiHandler {
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"true".equals(request.getParameter("multiProbe"))) {
            response.setContentType("application/json");
            response.getOutputStream().write(new JSONObject().put("result", new JSONObject().put("message", "Alarm operation processed")).toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
