/*
 * Drives a configuration push end to end in one JVM against the "central" test database. A request
 * is built from servlet-style parameters and processed on the central. The notification it queues
 * is replayed into the probe-side listener after the server role is switched to 2, and the probe's
 * acknowledgements are dispatched back under role 1 to update the central's status rows, counts
 * and audit view. Central and probe share one database and one home directory, so before each
 * probe step the test resets the file and table values the central has already changed. Every test
 * first calls central(), which sets the shared PROBE name.
 */
package com.me.opmanager.itomee.cc.configpush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.InstanceSettings;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.itomee.OpmeeHandler;

class ConfigPushHandlerTest {
    /** The probe's name on the central: this JVM's probe region (NOCServerDetails.xml). */
    private static String PROBE;

    /** A central with the probe registered, EESettings pollTimeout=10, the push listener on 34. */
    private static void central() throws Exception {
        // The probe is registered under this JVM's own region ID, so the same process can later
        // act as that probe and its acknowledgements match the central's target rows.
        TestDatabase.use("central");
        PROBE = NOCServerCommAPI.getInstance().getRegionID();
        // The ManagedObject row (TYPE 'Region', with the same MOID and PROBEID) and the
        // RegionalServerInfo row below together make the probe a known push target.
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, CLASSNAME, MOID, PROBEID, SITEID) values "
                + "('" + PROBE + "', 'Probe 1', 'Region', 5, 'RegionalServerInfo', 10000000001, 10000000001, 1)");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME) values ('" + PROBE + "', 'Linux')");
        // pollTimeout starts at 10, so each test's push to 20, 30 or 40 shows up as a real change
        // in the table.
        TestDatabase.exec("insert into EESettings values ('pollTimeout', '10')");
        // The cache is reloaded because the rows above were written with plain SQL, which the
        // handler would not otherwise see.
        OpmeeHandler.getInstance().reInitializeCache();
        ConfigPushListener listener = ConfigPushListener.getInstance();
        // central() runs once per test in the same JVM, so the listener is registered only if type
        // 34 has no handler yet.
        if (!SPPNOCHandler.getInstance().isNotificationTypeExist(34)) {
            SPPNOCHandler.getInstance().registerForNotification(34, listener);
        }
        // Whatever is already queued for the probe is fetched and discarded here, so the exact
        // counts of queued notifications in each test start from this point.
        SPPNOCHandler.getInstance().getStoredData(PROBE);
    }

    /** The host servlet request: only the parameters. */
    static HttpServletRequest request(Map<String, String> params) {
        // Every method except getParameter returns null. Any other call on the request that
        // returns a primitive would therefore throw NullPointerException when the null is unboxed.
        return (HttpServletRequest) Proxy.newProxyInstance(ConfigPushHandlerTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
    }

    static File systemProperties() {
        // The home path is joined directly to "conf", so InstanceSettings.home() is expected to
        // end with a separator.
        return new File(InstanceSettings.home() + "conf" + File.separator + "system_properties.conf");
    }

    static String fileValue(String key) throws Exception {
        Properties p = new Properties();
        // The file is read from disk on every call, so the value reflects what the push last
        // wrote. A missing key returns null.
        p.load(new StringReader(new String(Files.readAllBytes(systemProperties().toPath()), StandardCharsets.UTF_8)));
        return p.getProperty(key);
    }

    static String value(String sql, String arg) throws Exception {
        return ProbeWire.value(sql, arg);
    }

    /**
     * The batch's object data must be a Vector of DataObjects, or the casts throw. A null batch
     * gives an empty list rather than an error.
     */
    static List<DataObject> queued(DataObject batch, int type) {
        List<DataObject> found = new ArrayList<>();
        if (batch != null) {
            for (Object o : (Vector<?>) batch.getObjectData()) {
                if (((DataObject) o).getNotificationType() == type) {
                    found.add((DataObject) o);
                }
            }
        }
        return found;
    }

    @Test
    void pushChangesFileAndTableOnCentralAndProbeAndTheAcksSetTheStatus() throws Exception {
        central();
        // One named probe plus the central, with one file change and one table change, so two
        // ConfigPush rows are expected.
        ConfigPushRequest req = ConfigPushRequestBuilder.build(request(Map.of("probes", PROBE, "applyToCentral", "true",
                "fileConfigs", "[{\"fileName\":\"system_properties.conf\",\"keyValues\":{\"opm.push.check\":\"on\"}}]",
                "dbConfigs", "[{\"tableName\":\"EESettings\",\"keyValues\":{\"pollTimeout\":\"20\"}}]")), "admin");
        assertTrue(ConfigPushHandler.getInstance().processPush(req));

        assertEquals("on", fileValue("opm.push.check"));
        assertEquals("20", value("select PROPVAL from EESettings where PROPNAME = ?", "pollTimeout"));
        assertEquals("2", value("select count(*) from ConfigPush where PUSH_SCOPE = ?", "CENTRAL_AND_PROBES"));
        // Statuses are compared as strings: "IN_PROGRESS" sorts before "SUCCESS", so max =
        // IN_PROGRESS shows that none of the probe's rows has reached SUCCESS before any
        // acknowledgement arrives.
        assertEquals("IN_PROGRESS", value("select max(STATUS) from ConfigPushStatus where TARGET_IDENTIFIER = ?", PROBE));
        // For the central's own rows, min = SUCCESS holds only when no row carries a value that
        // sorts lower, such as IN_PROGRESS.
        assertEquals("SUCCESS", value("select min(STATUS) from ConfigPushStatus where TARGET_IDENTIFIER <> ?", PROBE));
        List<DataObject> sent = queued(SPPNOCHandler.getInstance().getStoredData(PROBE), 33);
        assertEquals(1, sent.size());
        // Both configs travel in a single type-33 notification, whose payload map lists them under
        // "targets".
        assertEquals(2, ((List<?>) ((Map<?, ?>) sent.get(0).getObjectData()).get("targets")).size());

        // The probe half (same database and home): undo the central's apply, then the probe's listener takes the push.
        Files.write(systemProperties().toPath(), "# reset\nopm.push.check=off\n".getBytes(StandardCharsets.UTF_8));
        // The probe half shares the file and table with the central, so both are put back to off
        // and 10 first. Otherwise the later "on" and "20" checks would pass without the probe
        // applying anything.
        TestDatabase.exec("update EESettings set PROPVAL = '10'");
        NmsUtil.setServerRole(2);
        // Drains the probe session's queue, so the acknowledgement count below sees only what this
        // apply sends.
        SPPRegionalHandler.getInstance().getSession(null, 0).getStoredData();
        ConfigPushListener.getInstance().setRequest(sent.get(0).clone());
        assertEquals("on", fileValue("opm.push.check"));
        assertEquals("20", value("select PROPVAL from EESettings where PROPNAME = ?", "pollTimeout"));
        // The probe records what it applied as its own pushes, with scope PROBE_LOCAL.
        assertEquals("SUCCESS", value("select min(s.STATUS) from ConfigPushStatus s, ConfigPush p where s.PUSH_ID = p.PUSH_ID and p.PUSH_SCOPE = ?", "PROBE_LOCAL"));
        List<DataObject> acks = queued(SPPRegionalHandler.getInstance().getSession(null, 0).getStoredData(), 34);
        // One type-34 acknowledgement per applied config: two configs give two acks.
        assertEquals(2, acks.size());

        // Back on the central: the acks set the probe's status rows and the counts.
        NmsUtil.setServerRole(1);
        // The acks are wrapped in one Vector DataObject as though they arrived from PROBE, and
        // routed to the listener registered for 34.
        SPPNOCHandler.getInstance().dispatchInbound(DataObjectUtil.getDataObject(new Vector<>(acks)), PROBE);
        assertEquals("SUCCESS", value("select min(STATUS) from ConfigPushStatus where TARGET_IDENTIFIER = ?", PROBE));
        // Two pushes, each succeeding on the central and on the probe, give 2 × 2 = 4 successes,
        // with no failures and none in progress.
        assertEquals("4,0,0", value("select sum(SUCCESS_COUNT) || ',' || sum(FAILURE_COUNT) || ',' || sum(INPROGRESS_COUNT) from ConfigPush where PUSH_SCOPE = ?", "CENTRAL_AND_PROBES"));

        // The audit view: one summary row per push, the details with the central nodes as "Central".
        List<Map<String, Object>> summary = ConfigPushAuditUtil.getAuditSummary(0, System.currentTimeMillis() + 1000);
        // Four rows: the two CENTRAL_AND_PROBES pushes plus the two PROBE_LOCAL pushes the probe
        // half wrote into the shared database.
        assertEquals(4, summary.size());
        // The push is chosen by both target file and user name. get() throws if no row matches.
        Map<String, Object> filePush = summary.stream().filter(r -> "system_properties.conf".equals(r.get("TARGET")) && "admin".equals(r.get("USERNAME"))).findFirst().get();
        assertEquals(2, ((Number) filePush.get("SUCCESS_COUNT")).intValue());
        List<Map<String, Object>> details = ConfigPushAuditUtil.getAuditDetails(((Number) filePush.get("PUSH_ID")).longValue(), null);
        // The pairs are sorted so row order does not matter. The expected text assumes PROBE sorts
        // after "Central".
        assertEquals("[Central=SUCCESS, " + PROBE + "=SUCCESS]", details.stream().map(r -> r.get("TARGET_IDENTIFIER") + "=" + r.get("STATUS")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void aFreshProbeGetsTheBaselineWithItsRestartDeferredAndTheStartupAppliesWhatWasLeftPending() throws Exception {
        central();
        // This is the live settings object, so setting freshstart on it below is seen by
        // requestIfFreshStart.
        Properties settings = InstanceSettings.get();
        ConfigPushRequest req = ConfigPushRequestBuilder.build(request(Map.of("allProbes", "true", "restartRequired", "true",
                "fileConfigs", "[{\"fileName\":\"system_properties.conf\",\"keyValues\":{\"opm.push.check\":\"on\"}}]",
                "dbConfigs", "[{\"tableName\":\"EESettings\",\"keyValues\":{\"pollTimeout\":\"30\"}}]")), "admin");
        assertTrue(ConfigPushHandler.getInstance().processPush(req));
        // Discards the ordinary push the call above queued, so only the baseline is counted later.
        SPPNOCHandler.getInstance().getStoredData(PROBE);

        // A probe on its fresh start asks for the baseline.
        NmsUtil.setServerRole(2);
        SPPRegionalHandler.getInstance().getSession(null, 0).getStoredData();
        // freshstart is set only around the request and removed at once, so later code does not
        // see a fresh start.
        settings.setProperty("freshstart", "true");
        ConfigPushBaselineRequester.requestIfFreshStart();
        settings.remove("freshstart");
        List<DataObject> asked = queued(SPPRegionalHandler.getInstance().getSession(null, 0).getStoredData(), 35);
        assertEquals(1, asked.size());

        // The central builds it from the all-probe pushes and sends it with the restart deferred.
        NmsUtil.setServerRole(1);
        // Type 35 is the probe's baseline request, which gets the same listener on the central if
        // nothing is registered for it yet.
        if (!SPPNOCHandler.getInstance().isNotificationTypeExist(35)) {
            SPPNOCHandler.getInstance().registerForNotification(35, ConfigPushListener.getInstance());
        }
        SPPNOCHandler.getInstance().dispatchInbound(DataObjectUtil.getDataObject(new Vector<>(asked)), PROBE);
        List<DataObject> baseline = new ArrayList<>();
        // The baseline is queued asynchronously, so the loop polls up to 100 × 100 ms (about 10 s)
        // until a type-33 notification appears.
        for (int i = 0; i < 100 && baseline.isEmpty(); i++) {
            Thread.sleep(100);
            baseline.addAll(queued(SPPNOCHandler.getInstance().getStoredData(PROBE), 33));
        }
        assertEquals(1, baseline.size());
        Map<?, ?> payload = (Map<?, ?>) baseline.get(0).getObjectData();
        assertEquals(Boolean.TRUE, payload.get("deferRestart"));
        assertEquals(Boolean.TRUE, payload.get("restartRequired"));
        // The baseline is recorded as two pushes, one file and one table, both with scope
        // FRESH_PROBE_BASELINE.
        assertEquals("2", value("select count(*) from ConfigPush where PUSH_SCOPE = ?", "FRESH_PROBE_BASELINE"));

        // The probe applies it and only records the restart (PENDING) for the next start.
        Files.write(systemProperties().toPath(), "opm.push.check=off\n".getBytes(StandardCharsets.UTF_8));
        NmsUtil.setServerRole(2);
        ConfigPushListener.getInstance().setRequest(baseline.get(0).clone());
        assertEquals("on", fileValue("opm.push.check"));
        assertEquals("30", value("select PROPVAL from EESettings where PROPNAME = ?", "pollTimeout"));
        // The apply flags the restart through this system property. It is cleared so it does not
        // carry into other tests.
        assertEquals("true", System.getProperty("isPatchRestartRequired"));
        System.clearProperty("isPatchRestartRequired");
        assertEquals("PENDING", value("select RESTART_STATUS from ServiceRestartAction where TARGET_IDENTIFIER = ?", "OPM_Primary"));

        // The server stopped before the file change was applied: at start the pending row is applied and the restart runs.
        Files.write(systemProperties().toPath(), "opm.push.check=off\n".getBytes(StandardCharsets.UTF_8));
        TestDatabase.exec("update ConfigPushStatus set STATUS = 'PENDING' where PUSH_ID in (select PUSH_ID from ConfigPush where PUSH_SCOPE = 'PROBE_LOCAL' and PUSH_TYPE = 'FILE')");
        // At startup the pending rows for this node are applied, and the deferred restart moves
        // from PENDING to RESTART_IN_PROGRESS.
        ConfigPushStartupApplier.applyPendingForCurrentNode();
        assertEquals("on", fileValue("opm.push.check"));
        assertEquals("SUCCESS", value("select min(s.STATUS) from ConfigPushStatus s, ConfigPush p where s.PUSH_ID = p.PUSH_ID and p.PUSH_SCOPE = ?", "PROBE_LOCAL"));
        assertEquals("RESTART_IN_PROGRESS", value("select RESTART_STATUS from ServiceRestartAction where TARGET_IDENTIFIER = ?", "OPM_Primary"));
        // Puts the role back to central for the tests that follow.
        NmsUtil.setServerRole(1);
    }

    @Test
    void aRestartRequiredPushOnTheCentralRecordsItsRestart() throws Exception {
        central();
        // No user is given; the push is then recorded under the user name "System", which the
        // query below relies on.
        ConfigPushRequest req = ConfigPushRequestBuilder.build(request(Map.of("applyToCentral", "true", "restartRequired", "true",
                "dbConfigs", "[{\"tableName\":\"EESettings\",\"keyValues\":{\"pollTimeout\":\"40\"}}]")), null);
        assertTrue(ConfigPushHandler.getInstance().processPush(req));
        assertEquals("40", value("select PROPVAL from EESettings where PROPNAME = ?", "pollTimeout"));
        assertEquals("CENTRAL_AND_PROBES", value("select PUSH_SCOPE from ConfigPush where USERNAME = ?", "System"));
        assertEquals("RESTART_NOW/RESTART_IN_PROGRESS", value("select ACTION_TYPE || '/' || RESTART_STATUS from ServiceRestartAction where TARGET_IDENTIFIER = ?", "OPM_Primary"));
    }

    @Test
    void keysAndTargetsTheRegistryDoesNotAllowAreRefusedBeforeAnythingIsWritten() throws Exception {
        central();
        // Three refused inputs: a file other than system_properties.conf, a key containing '=',
        // and a value whose newline would add a second "c=d" line to the properties file. The
        // input is passed as the failure message.
        for (String fileConfigs : new String[] {
            "[{\"fileName\":\"wrapper.conf\",\"keyValues\":{\"a\":\"b\"}}]",
            "[{\"fileName\":\"system_properties.conf\",\"keyValues\":{\"a=b\":\"c\"}}]",
            "[{\"fileName\":\"system_properties.conf\",\"keyValues\":{\"a\":\"b\\nc=d\"}}]"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> ConfigPushRequestBuilder.build(request(Map.of("probes", PROBE, "fileConfigs", fileConfigs)), "admin"), fileConfigs);
        }
        // A table other than EESettings is refused the same way.
        assertThrows(IllegalArgumentException.class, () -> ConfigPushRequestBuilder.build(
                request(Map.of("probes", PROBE, "dbConfigs", "[{\"tableName\":\"ManagedObject\",\"keyValues\":{\"a\":\"b\"}}]")), "admin"));
        // No ConfigPush row and no type-33 notification may exist, showing that building the
        // request failed before anything was written or sent.
        assertEquals("0", value("select count(*) from ConfigPush where USERNAME <> ?", ""));
        assertTrue(queued(SPPNOCHandler.getInstance().getStoredData(PROBE), 33).isEmpty());
    }
}
