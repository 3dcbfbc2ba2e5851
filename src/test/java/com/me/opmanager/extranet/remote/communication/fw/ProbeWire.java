package com.me.opmanager.extranet.remote.communication.fw;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.adventnet.nms.startup.HostWebServer;
import com.adventnet.nms.util.InstanceSettings;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

/** Test support: a central on the test database with both probe servlets on embedded Tomcat, and a probe's requests to them over HTTP. */
public final class ProbeWire {
    public static final String LISTENER = "com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener";
    public static final String COLLECTOR = "com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector";
    /**
     * Stays 0 until the servlets start; after that it holds the port the OS chose.
     */
    private static int port;
    /** The central's installation key, issued anew by central(). */
    public static String installationKey;

    private ProbeWire() {
    }

    /** The test home holding the central's build number, central settings on an emptied database, the servlets (started once). */
    public static synchronized void central() throws Exception {
        TestDatabase.use("central");
        Path about = Paths.get(InstanceSettings.home(), "conf", "About.properties");
        Files.createDirectories(about.getParent());
        // Build 1 is the same build number that idRequest sends.
        Files.write(about, "BUILD_NUMBER 1\n".getBytes(StandardCharsets.UTF_8));
        // What CentralServerBE.callMain marks once the central has started.
        NmsWrapperUtil.setIsServerInitialized(true);
        // Tomcat starts only once per JVM. Later calls reuse the port, so every test class can
        // call central() in its own setup.
        if (port == 0) {
            // Port 0 lets the OS pick a free port, which is then read back from the connector.
            port = HostWebServer.start(0, LISTENER, COLLECTOR).getConnector().getLocalPort();
        }
        // A new key is issued on every call, so tests read installationKey only after their own
        // central() call.
        installationKey = ProbeAuthenticationHandler.getInstance().regenerateProbeInstallationKey();
    }

    /** Posts the probe's ID request with the installation key; answers the reply's Element (authKey, moID, message...). */
    public static Element register(String region) throws Exception {
        // A fresh probe registers by sending the installation key in the authKey header.
        Reply reply = post(LISTENER, region, installationKey, "Post", idRequest(region));
        if (reply.status != 200) {
            throw new IllegalStateException("ID request answered " + reply.status + " " + reply.text());
        }
        // The reply's root wraps one child element, which carries authKey, moID and message as
        // attributes.
        return XmlParseUtil.getFirstChild(reply.object().getElementData());
    }

    /** The probe's ID request as a fresh probe sends it on installation: Root(regionID, warmStart, isInstallation) / Element(notificationType 0, build, regionTime, CustomerName, host details). */
    public static DataObject idRequest(String region) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("Root");
        doc.appendChild(root);
        root.setAttribute("regionID", region);
        root.setAttribute("warmStart", "false");
        root.setAttribute("isInstallation", "true");
        Element elem = doc.createElement("Element");
        elem.setAttribute("notificationType", "0");
        elem.setAttribute("build", "1");
        elem.setAttribute("regionTime", String.valueOf(System.currentTimeMillis()));
        elem.setAttribute("CustomerName", "Default");
        elem.setAttribute("osName", System.getProperty("os.name"));
        elem.setAttribute("ipAddress", "127.0.0.1");
        elem.setAttribute("dnsName", "localhost");
        elem.setAttribute("timeZone", java.util.TimeZone.getDefault().getID());
        root.appendChild(elem);
        // Notification type 0 is set both on the element and on the DataObject header.
        DataObject dataObject = DataObjectUtil.getDataObject(root);
        dataObject.setNotificationType(0);
        dataObject.setDataPriority(0);
        return dataObject;
    }

    /** The first column of the first row the query finds for the argument, or null. */
    public static String value(String sql, String arg) throws Exception {
        try (Connection c = TestDatabase.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row counts; any further matching rows are ignored.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** POSTs the headers that are not null and the serialized object (if any); answers the status and the body. */
    public static Reply post(String servlet, String region, String key, String method, DataObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/servlet/" + servlet).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (region != null) {
            // The region is URL-encoded, so names with spaces or non-ASCII characters still make a
            // legal header value.
            c.setRequestProperty("regionID", URLEncoder.encode(region, "UTF-8"));
        }
        if (key != null) {
            c.setRequestProperty("authKey", key);
        }
        if (method != null) {
            c.setRequestProperty("method", method);
        }
        c.setRequestProperty("Content-Type", "application/octet-stream");
        // The stream is opened even without a body, so the request goes out as a POST with an
        // empty body; anUnreadablePostIsNotAnsweredAsSuccess relies on this.
        try (OutputStream out = c.getOutputStream()) {
            if (body != null) {
                // This stream is not closed on its own; the flush pushes its buffered bytes into
                // out before the try closes it.
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(body);
                oos.flush();
            }
        }
        int status = c.getResponseCode();
        // getInputStream throws on a 4xx or 5xx status, so the error stream is read instead. That
        // stream can be null, which gives an empty body.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Reply(status, in == null ? new byte[0] : in.readAllBytes());
        }
    }

    public static final class Reply {
        public final int status;
        public final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        /** The reply body read back as the DataObject the central wrote. */
        public DataObject object() throws Exception {
            // An empty body fails here with EOFException, because the stream header is missing.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
                return (DataObject) in.readObject();
            }
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
