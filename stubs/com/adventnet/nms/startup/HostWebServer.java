// Stand-in for the host's servlet container: embedded Tomcat serving the named servlets at /servlet/<class name> and the host's connection check.
package com.adventnet.nms.startup;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.Servlet;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public final class HostWebServer {
    private HostWebServer() {
    }

    /** Starts Tomcat on the port (0 picks a free one) serving each servlet class; answers the started server. */
    public static Tomcat start(int port, String... servletClasses) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context ctx = tomcat.addContext("", new File(".").getAbsolutePath());
        for (String cls : servletClasses) {
            Tomcat.addServlet(ctx, cls, (Servlet) Class.forName(cls).getDeclaredConstructor().newInstance());
            ctx.addServletMappingDecoded("/servlet/" + cls, cls);
        }
        String check = "com.adventnet.nms.servlets.ConnectionCheckServlet";
        Tomcat.addServlet(ctx, check, (Servlet) Class.forName(check).getDeclaredConstructor().newInstance());
        ctx.addServletMappingDecoded("/unauthenticatedservlets/" + check, check);
        tomcat.start();
        return tomcat;
    }
}
