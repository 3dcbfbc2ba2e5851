package com.me.opmanager.extranet.remote.communication.di.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.itomee.OpmeeHandler;

/** In halves: the probe's topology changes are captured from its outbound queue, then dispatched on the central. */
class NocTopoListenerTest {
    /** The batches the probe queued for the central since the last call. */
    static List<DataObject> probeQueue() {
        // Drains the session for the configured NOC server and port until getStoredData returns
        // null. An empty list means nothing was queued.
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        List<DataObject> batches = new ArrayList<>();
        DataObject batch;
        while ((batch = SPPRegionalHandler.getInstance().getSession(api.getNOCServerName(), api.getNOCServerPort()).getStoredData()) != null) {
            batches.add(batch);
        }
        return batches;
    }

    /** The registered probe's rows (table, column values) as the central stored them at the first registration of the run. */
    private static final Map<String, List<Map<String, Object>>> PROBE_ROWS = new LinkedHashMap<>();

    /**
     * The central on the emptied test database with the probe registered. The central keeps a
     * registered probe in memory for the run, so after the first registration its rows are put
     * back instead.
     */
    static void centralWith(String region) throws Exception {
        ProbeWire.central();
        // The comm table survives the database reset, so registration happens once per run. Later
        // calls restore the saved rows instead.
        if (!SPPNOCHandler.getInstance().getCommTable().containsKey(region)) {
            // The probe keeps the key the central issued, as it does with the reply to its ID request.
            NOCServerCommAPI.getInstance().setAuthKey(ProbeWire.register(region).getAttribute("authKey"));
            // Only the ManagedObject and RegionalServerInfo rows named after the region are saved,
            // with columns kept in result order.
            for (String table : new String[] { "ManagedObject", "RegionalServerInfo" }) {
                List<Map<String, Object>> rows = new ArrayList<>();
                try (Connection c = TestDatabase.connect(); PreparedStatement ps = c.prepareStatement("select * from " + table + " where NAME = ?")) {
                    ps.setString(1, region);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            Map<String, Object> row = new LinkedHashMap<>();
                            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                                row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
                            }
                            rows.add(row);
                        }
                    }
                }
                PROBE_ROWS.put(table, rows);
            }
            // The first registration wrote these rows itself, so there is nothing to restore.
            return;
        }
        if (PROBE_ROWS.isEmpty()) {
            // Another test class registered the probe first: its region rows, as registration stores them.
            try (Connection c = TestDatabase.connect();
                 PreparedStatement mo = c.prepareStatement("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, CLASSNAME, MOID, PROBEID) values (?, ?, 'Region', 'RegionalServerInfo', 1, 1)");
                 PreparedStatement rsi = c.prepareStatement("insert into RegionalServerInfo (NAME, OSNAME, IPADDRESS, TIMEZONE) values (?, ?, '127.0.0.1', ?)")) {
                mo.setString(1, region);
                mo.setString(2, region);
                mo.executeUpdate();
                rsi.setString(1, region);
                rsi.setString(2, System.getProperty("os.name"));
                rsi.setString(3, java.util.TimeZone.getDefault().getID());
                rsi.executeUpdate();
            }
        }
        // When PROBE_ROWS is empty this loop inserts nothing. Otherwise each saved row is inserted
        // with one ? per column, so three columns give values (?,?,?).
        for (Map.Entry<String, List<Map<String, Object>>> table : PROBE_ROWS.entrySet()) {
            for (Map<String, Object> row : table.getValue()) {
                String sql = "insert into " + table.getKey() + " (" + String.join(",", row.keySet()) + ") values (" + String.join(",", Collections.nCopies(row.size(), "?")) + ")";
                try (Connection c = TestDatabase.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
                    int i = 1;
                    for (Object v : row.values()) {
                        ps.setObject(i++, v);
                    }
                    ps.executeUpdate();
                }
            }
        }
        // Reloaded after the rows are back, so the cache is read from the restored tables.
        OpmeeHandler.getInstance().reInitializeCache();
    }

    /** Hands the batches to the central's listeners as the central dispatches an inbound batch (the region must be registered). */
    static void dispatchOnCentral(List<DataObject> batches, String region) {
        // Role 1 stays set after the call. Callers that go on as the probe must set role 2 again.
        NmsUtil.setServerRole(1);
        for (DataObject batch : batches) {
            SPPNOCHandler.getInstance().dispatchInbound(batch, region);
        }
    }

    @Test
    void deviceAddedAndDeletedOnTheProbeIsAddedAndDeletedOnTheCentral() throws Exception {
        TestDatabase.use("probe");
        String region = NOCServerCommAPI.getInstance().getRegionID();
        NocTopoListener.getInstance();
        RegionalTopoListener.getInstance();
        probeQueue();
        // Probe id 7 is stamped on the added node. It must reach the central as PROBEID 7.
        DBServer.topodb.setProbeID(7);
        OpManagerObject node = new OpManagerObject();
        node.setName("10.1.1.5");
        node.setDisplayName("router-5");
        node.setType("Router");
        DBServer.topodb.addObject(node);
        List<DataObject> added = probeQueue();
        // The delete is captured before the central is set up, just like the add.
        DBServer.topodb.deleteObject(DBServer.topodb.getByName("10.1.1.5"), true, false);
        List<DataObject> deleted = probeQueue();

        centralWith(region);
        // Reset to 0 on the central side, so the PROBEID 7 read below can only come from the
        // batch.
        DBServer.topodb.setProbeID(0);
        dispatchOnCentral(added, region);
        String sql = "select CLASSNAME || ',' || PROBEID || ',' || WEBNMS || ',' || DISPLAYNAME from ManagedObject where NAME = ?";
        assertEquals("OpManagerObject,7," + region + ",router-5", ProbeWire.value(sql, "10.1.1.5"));
        dispatchOnCentral(deleted, region);
        assertNull(ProbeWire.value(sql, "10.1.1.5"));
    }
}
