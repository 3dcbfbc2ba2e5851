// Stand-in for the host's REST API layer (served at /api/*): on a central, a call naming a probe (eeProbeID) or a flow (eeRequestFlow) goes to ITOMEERequestFlowDispatcher, every other call to the host's API servlet; the host's API definitions are not present, so every API allows every flow; its user store has one user (admin), set as the session principal and as the call's thread properties.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.apifw.ITOMEERequestFlowDispatcher;
import java.io.IOException;
import java.security.Principal;
import java.util.Properties;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestAPIServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        if (req.getSession().getAttribute("principal") == null) {
            req.getSession().setAttribute("principal", (Principal) () -> "admin");
        }
        Properties user = new Properties();
        user.setProperty("USERNAME", "admin");
        user.setProperty("USERID", "1");
        APIThreadLocal.set(user);
        try {
            serve(req, resp);
        } finally {
            APIThreadLocal.remove();
        }
    }

    private void serve(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String type = req.getContentType();
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            req.setAttribute("MULTIPART_FORM_REQUEST", "true");
        }
        if (NmsUtil.getServerRole() != 1 || (req.getParameter("eeProbeID") == null && req.getParameter("eeRequestFlow") == null)) {
            new ITOMEEAPIServlet().processRequest(req, resp);
            return;
        }
        Properties api = new Properties();
        api.setProperty("EE_REQUEST_FLOW", "1111");
        try {
            ITOMEERequestFlowDispatcher.dispatch(new APIServletRequestWrapper(req), resp, new APIOperation(api));
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
