// Stand-in for the host's connection-check servlet: answers which server runs here (a central or a probe) with a success line.
package com.adventnet.nms.servlets;

import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectionCheckServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        resp.getWriter().println("Connected Successfully to " + (NmsUtil.getServerRole() == 1 ? "OpManagerCentral" : "OpManagerProbe"));
    }
}
