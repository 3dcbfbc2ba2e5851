// Stand-in for the host server's start: one instance from its settings file (home, database, web server with the REST API layer at /api, fault filters), then the add-on's service created, started, and stopped on shutdown.
package com.adventnet.nms.startup;

import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.ProbeStatusPoller;
import com.adventnet.nms.util.InstanceSettings;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.fw.ITOMEnterpriseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

public final class HostLauncher {
    private static final String API = "RestAPI";

    private HostLauncher() {
    }

    /** args[0]: the instance settings file (role, name, home, db.url, db.user, db.password, web.port, edition flags). */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        File home = new File(settings.getProperty("home", "run" + File.separator + settings.getProperty("name", "instance"))).getAbsoluteFile();
        if (!home.isDirectory()) {
            FileUtils.copyDirectory(new File("home"), home);
            if ("probe".equalsIgnoreCase(settings.getProperty("role"))) {
                pointAtCentral(new File(home, "conf" + File.separator + "NOCServerDetails.xml"), settings);
            }
        }
        new File(home, "logs").mkdirs();
        FileHandler log = new FileHandler(new File(home, "logs" + File.separator + "server.log").getPath(), true);
        log.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(log);
        System.setProperty("opm.home", home.getPath());
        System.setProperty("server.dir", home.getPath());
        settings.setProperty("home", home.getPath());
        InstanceSettings.use(settings);
        boolean created = HostDatabase.prepare(settings.getProperty("db.url"), settings.getProperty("db.user", "postgres"), settings.getProperty("db.password", ""));
        settings.setProperty("freshstart", String.valueOf(created));
        NmsUtil.setServerRole("central".equalsIgnoreCase(settings.getProperty("role")) ? 1 : 2);
        NmsUtil.webNMSModulesStarted = false;
        Tomcat tomcat = HostWebServer.start(Integer.parseInt(settings.getProperty("web.port", "8060")),
            "com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener", "com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector");
        Context ctx = (Context) tomcat.getHost().findChildren()[0];
        Tomcat.addServlet(ctx, API, new com.adventnet.me.opmanager.server.api.RestAPIServlet()).setMultipartConfigElement(new javax.servlet.MultipartConfigElement(""));
        ctx.addServletMappingDecoded("/api/*", API);
        EventMgr.emgr.startFilters();
        if (NmsUtil.getServerRole() == 1) {
            ProbeStatusPoller.getInstance().start();
        }
        NmsUtil.webNMSModulesStarted = true;
        ITOMEnterpriseService service = new ITOMEnterpriseService();
        service.create(null);
        service.start();
        Logger.getLogger(HostLauncher.class.getName()).info("Server started: " + settings.getProperty("role") + " on port " + tomcat.getConnector().getLocalPort()
            + (created ? " (fresh start)" : ""));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                service.stop();
                ProbeStatusPoller.getInstance().shutDown();
                tomcat.stop();
                System.out.println("Server stopped");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "HostLauncher-Stop"));
    }

    /** Writes the central's installation key (central.installation.key, or -Dopm.central.installation.key) and web port (central.port) into the probe's central details. */
    private static void pointAtCentral(File file, Properties settings) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        doc.getDocumentElement().setAttribute("authKey", System.getProperty("opm.central.installation.key", settings.getProperty("central.installation.key", "")).trim());
        if (settings.getProperty("central.port") != null) {
            doc.getDocumentElement().setAttribute("NOCServerPort", settings.getProperty("central.port").trim());
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
    }
}
