// Stand-in for the host's API servlet: the host's APIs are not present here, so a call is answered with a JSON result naming the API and its parameters.
package com.adventnet.me.opmanager.server.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class ITOMEEAPIServlet {
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            if (!"apiKey".equals(e.getKey())) {
                params.put(e.getKey(), e.getValue() == null ? new JSONArray() : new JSONArray(e.getValue()));
            }
        }
        JSONObject result = new JSONObject().put("message", "API " + request.getRequestURI() + " processed").put("parameters", params);
        response.setContentType("application/json");
        response.getOutputStream().write(new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
    }
}
