package com.me.opmanager.itomee.fw.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.Row;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeStatusHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.TwoRoles;

class EEDataSyncHandlerTest {
    /**
     * Severity 1 as inserted; the central's clear later shows as 5.
     */
    private static final String ALERT = "insert into Alert (ENTITY, SOURCE, CATEGORY, SEVERITY) values ('syncdev_cpu', 'syncdev', 'Performance', 1)";

    /**
     * From startSync on: the central (role 1) gathers its view of the probe with every
     * registered handler and queues it for the probe in batches of ten (module 408, captured from
     * the probe's session on the central). The probe (role 2, the requests handed to its session)
     * compares each batch with its own rows and answers what differs (captured from its queue). The
     * central (role 1, the answers handed to its back end) stores them in EEDiagnosticsReport and
     * acts: it clears the alert the probe lacks, drops the reachability property the probe lacks
     * and adds the one only the probe has. generateReport writes the workbook with those entries.
     */
    @Test
    void startSyncSendsTheCentralsViewAndTheCentralStoresAndActsOnTheProbesAnswer() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        String region = TwoRoles.region();
        long probeID = NOCServerCommAPI.getInstance().getProbeID();
        // Registration writes the probe's failover row on a thread of its own; the status poll finds the probe up after a heartbeat.
        assertTrue(TwoRoles.await(() -> "1".equals(value("select count(*) from FailOverDetails f join ManagedObject m on f.ID = m.MOID where m.NAME = ?", region))));
        // The status handler must exist before the heartbeat, so that the poll by collectData
        // finds the probe up.
        ProbeStatusHandler.getInstance();
        CentralOverHttp.heartbeat(session);
        new RegionalServerTester().collectData(new Vector<>(List.of(region)));
        for (String device : new String[] {"syncdev", "syncdev2"}) {
            TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, MANAGED, STATUS, MOID, PROBEID) values ('" + device + "', '"
                    + device + "', 'Linux', 'true', 1, " + (probeID + device.length()) + ", " + probeID + ")");
            TestDatabase.exec("insert into OpManagerObject (NAME, CATEGORY) values ('" + device + "', 'Server')");
            TestDatabase.exec("insert into TopoObject (NAME, IPADDRESS) values ('" + device + "', '10.0.0." + device.length() + "')");
            TestDatabase.exec("insert into Node (NAME, DNSNAME) values ('" + device + "', '" + device + ".local')");
        }
        TestDatabase.exec(ALERT);
        TestDatabase.exec(reachable("syncdev"));
        // The handlers read devices through the cache, so the rows inserted above must be loaded
        // into it.
        OpmeeHandler.getInstance().reInitializeCache();
        NmsUtil.setServerRole(1);
        EEDataSyncHandler handler = EEDataSyncHandler.getInstance();
        TwoRoles.listen(SPPNOCHandler.getInstance(), 408, handler);
        TwoRoles.listen(NOCServerCommAPI.getInstance(), 408, handler);
        // Empties what is already queued for the region, so the batches read below come from
        // startSync alone.
        SPPNOCHandler.getInstance().getStoredData(region);

        handler.startSync(String.valueOf(probeID));
        List<DataObject> requests = new ArrayList<>();
        for (DataObject batch = SPPNOCHandler.getInstance().getStoredData(region); batch != null; batch = SPPNOCHandler.getInstance().getStoredData(region)) {
            requests.addAll(TwoRoles.of(batch, 408));
        }
        // The rectifier and 50 handlers (6 named, 44 table-wise) in batches of ten; only the last says no more follow.
        assertEquals(5, requests.size());
        Map<String, Map> view = new HashMap<>();
        requests.forEach(r -> view.putAll((Map) r.getObjectData()));
        assertEquals(51, view.size());
        // Index 4 is the fifth and last request.
        assertEquals("false", requests.get(4).getUserProperties().getProperty("hasNextRequest"));
        assertTrue(view.get(DeviceSyncHandler.class.getName()).containsKey("syncdev"));
        assertTrue(view.get(AlertSyncHandler.class.getName()).containsKey("syncdev_cpu"));
        // Only syncdev carries the property on the central side so far.
        assertEquals(Set.of("syncdev"), view.get("TopoUserProps").keySet());
        assertEquals("Request send to Probe", value("select Status from EEDiagnosticsReport where RegionID = ?", region));

        // The probe: the same devices, no alert, and the reachability property of the other device.
        TestDatabase.exec("delete from Alert");
        TestDatabase.exec("delete from TopoUserProps");
        TestDatabase.exec(reachable("syncdev2"));
        // Role 2 before the requests are published, so they are handled as the probe.
        NmsUtil.setServerRole(2);
        CentralOverHttp.drain(session);
        requests.forEach(session::publish);
        List<DataObject> replies = new ArrayList<>();
        // The probe answers on threads of its own; waits for one reply per request.
        assertTrue(TwoRoles.await(() -> {
            replies.addAll(TwoRoles.of(TwoRoles.probeQueued(), 408));
            return replies.size() == 5;
        }));
        Map<String, Map> answer = new HashMap<>();
        replies.forEach(r -> answer.putAll((Map) r.getObjectData()));
        assertEquals(List.of("syncdev_cpu"), answer.get(AlertSyncHandler.class.getName()).get(AlertSyncHandler.DELETE_ALERT_IN_CENTRAL));
        // TopoUserProps has four columns: slot 8 lists what the probe lacks, slot 9 what the central lacks.
        assertEquals(List.of("syncdev"), answer.get("TopoUserProps").get(8));
        assertEquals(List.of("syncdev2"), answer.get("TopoUserProps").get(9));
        assertEquals(List.of(), answer.get(DeviceSyncHandler.class.getName()).get(DeviceSyncHandler.DELETE_DEVICE_IN_CENTRAL));

        // The central: its own rows again, then the probe's answers.
        TestDatabase.exec(ALERT);
        TestDatabase.exec("delete from TopoUserProps");
        TestDatabase.exec(reachable("syncdev"));
        for (DataObject reply : replies) {
            CentralOverHttp.deliver(reply);
        }
        // One report entry per handler key in the answers: 51.
        assertTrue(TwoRoles.await(() -> EEDataSyncUtil.getInstance().getReportData(region).size() == 51));
        // An empty task on the handler's executor; get returns once the executor has reached it.
        handler.executor.submit(() -> { }).get();
        assertTrue(value("select Status from EEDiagnosticsReport where RegionID = ?", region).startsWith("Data received from Probe for requestID "));
        assertEquals("5", value("select SEVERITY from Alert where ENTITY = ?", "syncdev_cpu"));
        // Each answer is acted on once: one clear for the alert, not one more for every later answer.
        assertEquals("1", value("select count(*) from Event where ENTITY = ?", "syncdev_cpu"));
        // string_agg lists every name with the property: only syncdev2 means syncdev's was dropped
        // and syncdev2's added.
        assertEquals("syncdev2", value("select string_agg(NAME, ',') from TopoUserProps where PROPNAME = ?", "DeviceReachable"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only getOutputStream of the response is used; see response().
        handler.generateReport(String.valueOf(probeID), null, response(out));
        XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
        // Row 0 holds the headers, so row 1 is the first entry.
        assertEquals("syncdev_cpu", book.getSheet("Alerts").getRow(1).getCell(0).getStringCellValue());
        XSSFSheet props = book.getSheet("TopoUserProps");
        assertEquals("Missed in Probe", props.getRow(0).getCell(8).getStringCellValue());
        assertEquals("syncdev", props.getRow(1).getCell(8).getStringCellValue());
        assertEquals("syncdev2", props.getRow(1).getCell(9).getStringCellValue());
    }

    /**
     * Rows keyed on several columns that only the probe has (a Meraki switch port, a Meraki warm-spare
     * pair): the probe, handed a request in which the central has none, answers them as missing in
     * the central and sends each row to the central (module 318, captured from its queue).
     */
    @Test
    void probeSendsTheCentralItsRowsOfSeveralKeyColumns() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        // Made, if no earlier test made it, as the central makes it (its queries carry the probe criteria).
        EEDataSyncHandler handler = EEDataSyncHandler.getInstance();
        // Captures what the probe queues for the central.
        TwoRoles.listen(NOCServerCommAPI.getInstance(), 408, handler);
        Map<String, Map> view = new HashMap<>();
        // Empty maps: the central reports no rows of either table.
        view.put("MerakiDevicePortDetails", new HashMap<>());
        view.put("MerakiWarmSpareDetails", new HashMap<>());
        DataObject request = DataObjectUtil.getDataObject(view);
        Properties props = new Properties();
        // The time serves as a unique request id; hasNextRequest false marks this as the only
        // request.
        props.put("requestID", String.valueOf(System.currentTimeMillis()));
        props.put("hasNextRequest", "false");
        request.setUserProperties(props);
        request.setRegionID(TwoRoles.region());
        request.setNotificationType(408);
        request.setDataPriority(3);

        for (String mo : new String[] {"mx1", "net1"}) {
            TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, MANAGED, STATUS) values ('" + mo + "', '" + mo + "', 'Meraki', 'true', 1)");
        }
        TestDatabase.exec("insert into MerakiDevicePortDetails (DEVICEMONAME, PORTID) values ('mx1', '7')");
        TestDatabase.exec("insert into MerakiWarmSpareDetails (NETWORKMONAME, PRIMARY_SERIALNUMBER, SPARE_SERIALNUMBER) values ('net1', 'P-1', 'S-1')");
        NmsUtil.setServerRole(2);
        CentralOverHttp.drain(session);
        session.publish(request);
        List<DataObject> sent = new ArrayList<>();
        assertTrue(TwoRoles.await(() -> {
            DataObject batch = TwoRoles.probeQueued();
            sent.addAll(TwoRoles.of(batch, 408));
            sent.addAll(TwoRoles.of(batch, 318));
            // Three messages: one module 408 answer plus one module 318 message per row (one row
            // in each of two tables).
            return sent.size() == 3;
        }));
        Map<String, Map> answer = (Map) sent.stream().filter(d -> d.getNotificationType() == 408).findFirst().get().getObjectData();
        // Key columns are joined with "#opm#" in the table's key order (PORTID, then
        // DEVICEMONAME), not the insert order.
        assertEquals(List.of("7#opm#mx1"), answer.get("MerakiDevicePortDetails").get(3));
        assertEquals(List.of("net1#opm#P-1#opm#S-1"), answer.get("MerakiWarmSpareDetails").get(3));
        Map<String, Row> rows = new HashMap<>();
        for (DataObject d : sent) {
            if (d.getNotificationType() == 318) {
                com.adventnet.persistence.DataObject dob = (com.adventnet.persistence.DataObject) d.getObjectData();
                String table = (String) dob.getTableNames().get(0);
                rows.put(table, dob.getFirstRow(table));
            }
        }
        assertEquals("7", rows.get("MerakiDevicePortDetails").get("PORTID"));
        assertEquals("S-1", rows.get("MerakiWarmSpareDetails").get("SPARE_SERIALNUMBER"));
        // Back to role 1 for later tests.
        NmsUtil.setServerRole(1);
    }

    /**
     * startSync's refusals: a probe the status poll finds down is sent no request, and while a sync
     * of the probe waits for its answers a second one is refused, until the probe's last answer
     * (hasNextRequest false) has been handled.
     */
    @Test
    void startSyncRefusesADownProbeAndASecondSyncUntilTheLastAnswer() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        String region = TwoRoles.region();
        String probeID = String.valueOf(NOCServerCommAPI.getInstance().getProbeID());
        assertTrue(TwoRoles.await(() -> "1".equals(value("select count(*) from FailOverDetails f join ManagedObject m on f.ID = m.MOID where m.NAME = ?", region))));
        ProbeStatusHandler.getInstance();
        OpmeeHandler.getInstance().reInitializeCache();
        EEDataSyncHandler handler = EEDataSyncHandler.getInstance();
        TwoRoles.listen(SPPNOCHandler.getInstance(), 408, handler);
        // Down: its last heartbeat is three poll intervals old.
        long poll = Long.parseLong(value("select POLLINTERVAL from ManagedObject where NAME = ?", region));
        // Three poll intervals back in milliseconds: with a poll of 300 s that is 900000 ms before
        // now.
        SPPNOCHandler.getInstance().getSession(region).setLastUpdateTime(System.currentTimeMillis() - 3 * poll * 1000, false);
        new RegionalServerTester().collectData(new Vector<>(List.of(region)));
        // Drains the queue so the count below sees only this startSync.
        requests(region);
        handler.startSync(probeID);
        assertEquals(0, requests(region).size());

        CentralOverHttp.heartbeat(session);
        new RegionalServerTester().collectData(new Vector<>(List.of(region)));
        handler.startSync(probeID);
        List<DataObject> first = requests(region);
        assertEquals(5, first.size());
        // The first sync still waits for its last answer, so this one queues nothing.
        handler.startSync(probeID);
        assertEquals(0, requests(region).size());

        // Answers the fifth, last request; only then is a new sync accepted.
        lastAnswer(handler, first.get(4));
        handler.startSync(probeID);
        List<DataObject> again = requests(region);
        assertEquals(5, again.size());
        // Leaves no sync waiting for later tests.
        lastAnswer(handler, again.get(4));
    }

    /**
     * The probe compares as it answers a request, the device handler first: a device only the
     * central has is deleted there with its interfaces, so only the lone interface of a device
     * both sides have is listed to delete on the central.
     */
    @Test
    void anInterfaceOfADeviceTheProbeLacksIsLeftToTheDeviceDelete() {
        Map<String, List> centralDevices = new HashMap<>(), probeDevices = new HashMap<>();
        for (String device : new String[] {"gone", "kept"}) {
            centralDevices.put(device, new ArrayList<>(List.of("1")));
        }
        probeDevices.put("kept", new ArrayList<>(List.of("1")));
        Map devices = new DeviceSyncHandler().compareData(centralDevices, probeDevices);
        assertEquals(List.of("gone"), devices.get(DeviceSyncHandler.DELETE_DEVICE_IN_CENTRAL));
        Map<String, List> centralInterfaces = new HashMap<>();
        for (String device : new String[] {"gone", "kept"}) {
            centralInterfaces.put("IF-" + device + "-1", new ArrayList<>(java.util.Arrays.asList("5", device, "1", null, null, "eth0", "eth0", null, "1", "1", "1")));
        }
        // Runs after the device compare: IF-gone-1 is left out only because the device compare
        // above already listed gone for deletion.
        Map interfaces = new InterfaceSyncHandler().compareData(centralInterfaces, new HashMap<>());
        assertEquals(List.of("IF-kept-1"), interfaces.get(InterfaceSyncHandler.DELETE_INTERFACE_IN_CENTRAL));
    }

    /** What the central queued for the probe with module 408. */
    private static List<DataObject> requests(String region) {
        List<DataObject> requests = new ArrayList<>();
        for (DataObject batch = SPPNOCHandler.getInstance().getStoredData(region); batch != null; batch = SPPNOCHandler.getInstance().getStoredData(region)) {
            requests.addAll(TwoRoles.of(batch, 408));
        }
        return requests;
    }

    /** The probe's answer to the last request of a sync (nothing differs), handed to the central; returns once handled. */
    private static void lastAnswer(EEDataSyncHandler handler, DataObject request) throws Exception {
        DataObject answer = DataObjectUtil.getDataObject(new HashMap<>());
        // Reusing the request's properties carries its requestID and hasNextRequest false.
        answer.setUserProperties(request.getUserProperties());
        answer.setRegionID(request.getRegionID());
        answer.setNotificationType(408);
        answer.setDataPriority(3);
        String requestID = request.getUserProperties().getProperty("requestID");
        CentralOverHttp.deliver(answer);
        assertTrue(TwoRoles.await(() -> ("Data received from Probe for requestID " + requestID).equals(
                value("select Status from EEDiagnosticsReport where RegionID = ?", request.getRegionID()))));
        handler.executor.submit(() -> { }).get();
    }

    private static String reachable(String device) {
        // OWNERNAME holds the string 'NULL', not an SQL null.
        return "insert into TopoUserProps (NAME, OWNERNAME, PROPNAME, PROPVAL) values ('" + device + "', 'NULL', 'DeviceReachable', 'no')";
    }

    private static String value(String sql, String param) {
        try {
            // String.valueOf turns a missing value into "null", so callers compare strings without
            // a null check.
            return String.valueOf(ProbeWire.value(sql, param));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A servlet response whose body goes to the given stream. */
    private static HttpServletResponse response(ByteArrayOutputStream out) {
        ServletOutputStream body = new ServletOutputStream() {
            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }

            // Only the single-byte write is overridden; the other write methods of OutputStream
            // fall back to it.
            public void write(int b) {
                out.write(b);
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(EEDataSyncHandlerTest.class.getClassLoader(), new Class[] {HttpServletResponse.class},
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? body : null);
    }
}
