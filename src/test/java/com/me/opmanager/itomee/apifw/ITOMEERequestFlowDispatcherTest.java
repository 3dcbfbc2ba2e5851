package com.me.opmanager.itomee.apifw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.ITOMEEAPIRequestWrapper;
import com.adventnet.me.opmanager.server.api.ITOMEEAPIResponseWrapper;
import com.adventnet.me.opmanager.server.api.RestAPIServlet;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.probe.ITOMEEAPIRequestListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.TwoRoles;

class ITOMEERequestFlowDispatcherTest {
    /** The calls that reached a probe's web server from the central: URI, parameters, the probe key it carried. */
    static final List<String> REACHED = new CopyOnWriteArrayList<>();
    /**
     * 0 until the web server started; webServer() uses it as the started flag.
     */
    private static int port;

    /** The probes' and the central's host REST layer (one web server on this machine); records what the central forwards. */
    public static class ProbeWebServer extends RestAPIServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            // The client's own call to the central lands on this same servlet; only calls carrying
            // the central's reqFrm header are recorded.
            if ("CServ".equals(req.getHeader("reqFrm"))) {
                // Parameter names are sorted so the recorded text does not depend on map order.
                REACHED.add(req.getRequestURI() + " " + new TreeSet<>(req.getParameterMap().keySet()) + " " + req.getParameter("probeName") + " " + req.getHeader("eeAuthKey"));
            }
            super.service(req, resp);
        }
    }

    /**
     * Synchronized with the port check, so both tests share one server started once per JVM.
     */
    private static synchronized void webServer() throws Exception {
        if (port == 0) {
            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
            // Port 0 lets the system pick a free port; the real one is read back after start.
            tomcat.setPort(0);
            // Creates the default connector; without it embedded Tomcat starts with nothing
            // listening.
            tomcat.getConnector();
            Context ctx = tomcat.addContext("", new File(".").getAbsolutePath());
            Tomcat.addServlet(ctx, "api", new ProbeWebServer());
            ctx.addServletMappingDecoded("/api/*", "api");
            tomcat.start();
            port = tomcat.getConnector().getLocalPort();
        }
    }

    /** Registers the probe with its address (NAT name, port, protocol) as a probe reports it; answers its auth key once the central recorded the address. */
    private static String register(String name) throws Exception {
        // Dropped first so registering a name again gets a new key rather than one cached from an
        // earlier test.
        ProbeAuthenticationHandler.getInstance().deleteRegion(name);
        Element root = ProbeWire.idRequest(name).getElementData();
        Element elem = XmlParseUtil.getFirstChild(root);
        // Every probe's address points at this one web server, so forwarded calls arrive in
        // ProbeWebServer.
        elem.setAttribute("natName", "127.0.0.1");
        elem.setAttribute("natPort", String.valueOf(port));
        elem.setAttribute("natProtocol", "http");
        DataObject id = DataObjectUtil.getDataObject(root);
        id.setNotificationType(0);
        id.setDataPriority(0);
        // The installation key, since the probe has no auth key before this reply.
        ProbeWire.Reply reply = ProbeWire.post(ProbeWire.LISTENER, name, ProbeWire.installationKey, "Post", id);
        assertEquals(200, reply.status, reply.text());
        String key = XmlParseUtil.getFirstChild(reply.object().getElementData()).getAttribute("authKey");
        // The address is recorded after the reply, so the test polls until the probe's
        // FailOverDetails row exists before the key is used.
        assertTrue(TwoRoles.await(() -> count("select count(*) from FailOverDetails f join ManagedObject m on f.ID = m.MOID where m.NAME = '" + name + "'") == 1));
        return key;
    }

    private static int count(String sql) {
        try (Connection c = TestDatabase.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A call to the central's REST layer as a client makes it; answers the status and the body. */
    private static String[] call(String method, String uri, String params) throws Exception {
        boolean get = "GET".equals(method);
        // GET carries the parameters in the query; other methods send them form-encoded in the
        // body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + uri + (get ? "?" + params : "")).openConnection();
        c.setRequestMethod(method);
        if (!get) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // For an error status getInputStream throws, so the body is read from the error stream.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[] {String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    @Test
    void directAndFanOutCallsReachTheProbesAndAFlowNotAllowedIsRefused() throws Exception {
        ProbeWire.central();
        webServer();
        String keyA = register("apiProbeA");
        String keyB = register("apiProbeB");
        long idA = OpmeeHandler.getInstance().getProbeIDForProbeName("apiProbeA");
        // The probes' status polls found them up (the probe cache is reloaded from the database on the way).
        TestDatabase.exec("update ManagedObject set STATUS = 5 where NAME in ('apiProbeA', 'apiProbeB')");
        OpmeeHandler.getInstance().reInitializeCache();
        // Cleared after registration so only the calls forwarded below are counted.
        REACHED.clear();

        // 1000: one probe, its answer returned as is.
        String[] direct = call("GET", "/api/json/device/listDevices", "eeProbeID=" + idA + "&apiKey=k1&category=Server");
        assertEquals("200", direct[0], direct[1]);
        assertEquals("API /api/json/device/listDevices processed", new JSONObject(direct[1]).getJSONObject("result").getString("message"));
        // Only category and csTimeFormat reach the probe: eeProbeID and apiKey stay on the
        // central, no probeName is sent, and the probe's own key is carried.
        assertEquals(List.of("/api/json/device/listDevices [category, csTimeFormat] null " + keyA), REACHED);

        // 0100: each probe of the list called once with its own key (the list itself is forwarded as is); one summary answer.
        REACHED.clear();
        String[] fanOut = call("POST", "/api/json/admin/updateReportSettings", "eeRequestFlow=0100&moduleType=Reports&moduleIdentifier=probeName&probeName=apiProbeA,apiProbeB&apiKey=k1");
        assertEquals("200", fanOut[0], fanOut[1]);
        assertEquals("webclient.multiprobe.operation", new JSONObject(fanOut[1]).getJSONObject("result").getString("message"));
        assertEquals(2, REACHED.size(), REACHED.toString());
        // Compared as a set because the fan-out order is not fixed; both calls carry the same
        // probeName list.
        assertEquals(Set.of("/api/json/admin/updateReportSettings [csTimeFormat, probeName] apiProbeA,apiProbeB " + keyA,
                "/api/json/admin/updateReportSettings [csTimeFormat, probeName] apiProbeA,apiProbeB " + keyB), Set.copyOf(REACHED));

        // A probe known to be down is not called; the summary tells that only some probes took the request.
        TestDatabase.exec("update ManagedObject set STATUS = 1 where NAME = 'apiProbeB'");
        OpmeeHandler.getInstance().reInitializeCache();
        REACHED.clear();
        fanOut = call("POST", "/api/json/admin/updateReportSettings", "eeRequestFlow=0100&moduleType=Reports&moduleIdentifier=probeName&probeName=apiProbeA,apiProbeB&apiKey=k1");
        assertEquals("webclient.multiprobe.operation.selective.probes", new JSONObject(fanOut[1]).getJSONObject("result").getString("message"));
        assertEquals(List.of("/api/json/admin/updateReportSettings [csTimeFormat, probeName] apiProbeA,apiProbeB " + keyA), REACHED);

        // An API that allows only the direct flow refuses a fan-out request.
        Map<String, String[]> params = new HashMap<>(Map.of("eeRequestFlow", new String[] {"0100"}, "moduleType", new String[] {"Reports"},
                "moduleIdentifier", new String[] {"probeName"}, "probeName", new String[] {"apiProbeA"}));
        // The dispatcher is called directly with an API whose allowed flow (1000) differs from the
        // requested one (0100).
        ITOMEEAPIRequestWrapper request = new ITOMEEAPIRequestWrapper("/api/json/admin/updateReportSettings", "", params);
        ITOMEEAPIResponseWrapper response = new ITOMEEAPIResponseWrapper();
        Properties api = new Properties();
        api.setProperty("EE_REQUEST_FLOW", "1000");
        REACHED.clear();
        ITOMEERequestFlowDispatcher.dispatch(new APIServletRequestWrapper(request), response, new APIOperation(api));
        // The refusal sets 401 both as the HTTP status and in the body, and no probe is called.
        assertEquals(401, response.getStatus());
        assertEquals(401, new JSONObject(response.getResponseString()).getJSONObject("error").getInt("code"));
        assertTrue(REACHED.isEmpty());
    }

    /**
     * Flows 0001 and 0010 across the roles, in halves: the central queues the request objects (type 31) for the probes;
     * in the probe role the object for this JVM's probe goes to the probe's listener as its session hands it over, and the
     * probe queues its answer (type 32); back in the central role that answer is posted as the probe does and the
     * central's listener records it in the audit.
     */
    @Test
    void persistedFlowsQueueTheRequestsAndTheProbesAnswerIsAudited() throws Exception {
        ProbeWire.central();
        webServer();
        // This JVM's probe is registered under its own region so its session can answer; apiProbeB
        // only gets the request queued.
        String probe = TwoRoles.region();
        String key = register(probe);
        register("apiProbeB");
        // Drops batches queued by registration or earlier tests, so the checks below see only this
        // test's objects.
        SPPNOCHandler.getInstance().getStoredData(probe);
        SPPNOCHandler.getInstance().getStoredData("apiProbeB");
        String probes = "&moduleType=Reports&moduleIdentifier=probeName&probeName=" + probe + ",apiProbeB&apiKey=k1";

        // 0001: the central runs the API itself and answers; then each probe is sent the request, with no audit row.
        String[] first = call("POST", "/api/json/admin/saveReport", "eeRequestFlow=0001" + probes);
        assertEquals("API /api/json/admin/saveReport processed", new JSONObject(first[1]).getJSONObject("result").getString("message"));
        for (String p : List.of(probe, "apiProbeB")) {
            List<DataObject> sent = TwoRoles.of(SPPNOCHandler.getInstance().getStoredData(p), 31);
            assertEquals(1, sent.size(), p);
            assertTrue(((String) ((Map<?, ?>) sent.get(0).getObjectData()).get("url")).endsWith("/api/json/admin/saveReport"));
            // With flow 0001 no audit row exists, so the request carries -1 instead of an audit
            // ID.
            assertEquals(-1L, ((Map<?, ?>) sent.get(0).getObjectData()).get("regReqID"));
        }
        assertEquals(0, count("select count(*) from EEAPIRequestAudit"));

        // 0010: an audit row with one detail row per probe, the request queued for each probe, an immediate answer.
        String[] bulk = call("POST", "/api/json/admin/saveReport", "eeRequestFlow=0010" + probes);
        assertEquals("Bulk operations have been initiated to probes, please check after some time.", new JSONObject(bulk[1]).getJSONObject("result").getString("message"));
        // INPROGRESS_COUNT 2 is one per probe; END_TIME stays -1 while any is in progress.
        assertEquals(1, count("select count(*) from EEAPIRequestAudit where MODULE_NAME = 'Reports' and USER_NAME = 'admin' and INPROGRESS_COUNT = 2 and END_TIME = -1"));
        assertEquals(2, count("select count(*) from EEAPIRequestAuditDetail where STATUS = 'IN_PROGRESS'"));
        DataObject toProbe = SPPNOCHandler.getInstance().getStoredData(probe);
        assertEquals(1, TwoRoles.of(toProbe, 31).size());
        assertEquals(1, TwoRoles.of(SPPNOCHandler.getInstance().getStoredData("apiProbeB"), 31).size());

        List<DataObject> answers = new ArrayList<>();
        try {
            NmsUtil.setServerRole(2);
            while (TwoRoles.probeQueued() != null) {
                // Left by earlier tests.
            }
            // Shut down and fetched again so the instance in use is made in role 2; the finally
            // does the same for role 1.
            ITOMEEAPIRequestListener.getInstance().shutDown();
            ITOMEEAPIRequestListener.getInstance();
            assertTrue(TwoRoles.publishOnProbe(toProbe));
            // Collects type 32 objects from each queued batch; once one is collected the condition
            // stays true.
            assertTrue(TwoRoles.await(() -> answers.addAll(TwoRoles.of(TwoRoles.probeQueued(), 32)) || !answers.isEmpty()));
        } finally {
            NmsUtil.setServerRole(1);
            ITOMEEAPIRequestListener.getInstance().shutDown();
            ITOMEEAPIRequestListener.getInstance();
        }
        // One answer, since only this probe's request was published.
        assertEquals(1, answers.size());
        // Posted as the probe does, with the key its registration returned.
        assertEquals(200, ProbeWire.post(ProbeWire.LISTENER, probe, key, "Post", TwoRoles.batchOf(answers.get(0))).status);
        assertTrue(TwoRoles.await(() -> count("select count(*) from EEAPIRequestAuditDetail where PROBE_NAME = '" + probe + "' and STATUS = 'SUCCESS'") == 1),
                "the probe's answer marks its detail row");
        // apiProbeB never answered, so the master row reads 1 success, 0 failures, 1 in progress
        // and no end time.
        assertEquals(1, count("select count(*) from EEAPIRequestAuditDetail where PROBE_NAME = 'apiProbeB' and STATUS = 'IN_PROGRESS'"));
        assertEquals(1, count("select count(*) from EEAPIRequestAudit where SUCCESS_COUNT = 1 and FAILURE_COUNT = 0 and INPROGRESS_COUNT = 1 and END_TIME = -1"));
    }
}
