// Stand-in for the host's API error writer: writes {"error":{"code","message"}} as JSON with the matching HTTP status.
package com.adventnet.me.opmanager.server.api;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class APIError {
    public static void unAuthorizedAccess(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        write(resp, HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
    }

    public static void probeNotReachable(HttpServletRequest req, HttpServletResponse resp, String message) throws IOException {
        write(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
    }

    public static void probeRequestFailed(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        write(resp, HttpServletResponse.SC_BAD_GATEWAY, "The request to the probe failed");
    }

    public static void genError(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        write(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal error");
    }

    private static void write(HttpServletResponse resp, int code, String message) throws IOException {
        resp.setStatus(code);
        resp.setContentType("application/json");
        resp.getOutputStream().write(new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString().getBytes("UTF-8"));
    }
}
