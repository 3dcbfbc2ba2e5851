/*
 * Exercises the switch-port listener on the central with batches built the way the probe sends
 * them, and checks the effect by reading stored columns back. Before each test the role is set to
 * central and the listener is rebuilt, so every test starts with it registered. The request map
 * picks the operation by number: 1 adds, 2 merges and 3 deletes by criteria, while the listener's
 * migration and data-object constants cover the other cases. The tests cover add, merge and
 * delete, an unhandled operation, a rejected duplicate add, merges of new or partial switches, and
 * migrations with and without a device mapping. The static request, row and value helpers are
 * shared with the IPAM listener test.
 */
package com.me.opmanager.itomee.oputils.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.TwoRoles;

class OpUtilsSPMListenerTest {
    @BeforeEach
    void central() throws Exception {
        TwoRoles.central();
        // As after a restart of the central: the listener registers on the handler in use now.
        OpUtilsSPMListener.getInstance().shutDown();
        OpUtilsSPMListener.getInstance();
    }

    @Test
    void addMergeAndDeleteFromTheProbeChangeTheCentralTables() throws Exception {
        // The add stores all five rows of resource 501 and configuration 601; the three reads
        // cover the config, IP and summary tables.
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request(1, "DataObject", switchRows("sw1", 1, 10, "sw1.local")), 1501)));
        assertEquals("sw1", value("select SWITCHNAME from SPMInputConfig where CONFIG_ID = ?", 601L));
        assertEquals("10.1.1.5", value("select IPADDRESS from IPResources where RESOURCEID = ?", 501L));
        assertEquals("10", value("select USED from SPMSummary where CONFIG_ID = ?", 601L));

        // Merging with the same IDs and new values must overwrite the name, status, DNS name and
        // used count in place.
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Update", request(2, "DataObject", switchRows("sw1-core", 3, 20, "core.local")), 1501)));
        assertEquals("sw1-core", value("select SWITCHNAME from SPMInputConfig where CONFIG_ID = ?", 601L));
        assertEquals("3", value("select STATUS from SPMInputConfig where CONFIG_ID = ?", 601L));
        assertEquals("core.local", value("select DNSNAME from IPResources where RESOURCEID = ?", 501L));
        assertEquals("20", value("select USED from SPMSummary where CONFIG_ID = ?", 601L));

        // A delete keyed on the OpUtilsResources ID must also remove the SPMSummary row for
        // configuration 601, as the second null check shows.
        Criteria delete = new Criteria(new Column("OpUtilsResources", "RESOURCEID"), 501L, QueryConstants.EQUAL);
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Delete", request(3, "Criteria", delete), 1501)));
        assertNull(value("select RESOURCEID from OpUtilsResources where RESOURCEID = ?", 501L));
        assertNull(value("select CONFIG_ID from SPMSummary where CONFIG_ID = ?", 601L));
    }

    @Test
    void anOperationTheListenerDoesNotHandleIsAcknowledgedAndChangesNothing() throws Exception {
        // The dispatch of OPERATION_DATA_OBJECT still reports SUCCESS, yet resource 501 stays
        // absent.
        com.me.opmanager.extranet.remote.communication.fw.DataObject batch =
            TwoRoles.sendToCentral("Add", request(OpUtilsSPMListener.OPERATION_DATA_OBJECT, "DataObject", switchRows("sw1", 1, 10, "sw1.local")), 1501);
        assertEquals(SPPNOCHandler.DispatchResult.SUCCESS, SPPNOCHandler.getInstance().dispatchInbound(batch, TwoRoles.region()));
        assertNull(value("select RESOURCEID from OpUtilsResources where RESOURCEID = ?", 501L));
    }

    @Test
    void anAddTheCentralCannotStoreIsAnsweredAsFailedAndKeepsWhatIsStored() throws Exception {
        String region = TwoRoles.region();
        HashMap<String, Object> add = request(1, "DataObject", switchRows("sw1", 1, 10, "sw1.local"));
        // The first add of sw1 succeeds; the second reuses IDs 501 and 601 with other values and
        // is reported FAILED.
        assertEquals(SPPNOCHandler.DispatchResult.SUCCESS, SPPNOCHandler.getInstance().dispatchInbound(TwoRoles.sendToCentral("Add", add, 1501), region));
        add = request(1, "DataObject", switchRows("sw1-copy", 1, 12, "copy.local"));
        assertEquals(SPPNOCHandler.DispatchResult.FAILED, SPPNOCHandler.getInstance().dispatchInbound(TwoRoles.sendToCentral("Add", add, 1501), region));
        // Both reads still show the first add's values, so the failed add changed neither stored
        // row.
        assertEquals("sw1", value("select SWITCHNAME from SPMInputConfig where CONFIG_ID = ?", 601L));
        assertEquals("sw1.local", value("select DNSNAME from IPResources where RESOURCEID = ?", 501L));
    }

    @Test
    void aMergeOfASwitchTheCentralLacksStoresItAndPushesItsName() throws Exception {
        // Cleared so the push check below sees only messages sent during this merge.
        PNSProvider.SENT.clear();
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Update", request(2, "DataObject", switchRows("sw2", 1, 10, "sw2.local")), 1501)));
        // A new switch is stored as scanning (2).
        assertEquals("2", value("select STATUS from SPMInputConfig where CONFIG_ID = ?", 601L));
        assertEquals("10", value("select USED from SPMSummary where CONFIG_ID = ?", 601L));
        // Passes when any sent message contains refreshPage_sw2; the list of all sent messages
        // becomes the failure text.
        assertTrue(PNSProvider.SENT.stream().anyMatch(m -> m.contains("refreshPage_sw2")), PNSProvider.SENT.toString());
    }

    @Test
    void aMergeWithoutTheIPRowStillUpdatesTheSwitch() throws Exception {
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request(1, "DataObject", switchRows("sw1", 1, 10, "sw1.local")), 1501)));
        com.adventnet.persistence.DataObject scan = switchRows("sw1", 3, 18, "sw1.local");
        scan.deleteRow(scan.getRow("IPResources"));
        assertEquals(SPPNOCHandler.DispatchResult.SUCCESS, SPPNOCHandler.getInstance().dispatchInbound(
            TwoRoles.sendToCentral("Update", request(2, "DataObject", scan), 1501), TwoRoles.region()));
        // Status 3 and used 18 come from the scan, showing the switch rows were still merged.
        assertEquals("3", value("select STATUS from SPMInputConfig where CONFIG_ID = ?", 601L));
        assertEquals("18", value("select USED from SPMSummary where CONFIG_ID = ?", 601L));
        assertEquals("10.1.1.5", value("select IPADDRESS from IPResources where RESOURCEID = ?", 501L));
    }

    @Test
    void aMigrationAddsTheSwitchesTheCentralLacksBesideOnesItHasWithoutAMapping() throws Exception {
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request(1, "DataObject", switchRows("sw1", 1, 10, "sw1.local")), 1501)));
        // The probe's set repeats sw1, which the central already has, and adds switch 502 with
        // configuration 602, which it lacks; it carries no OPMToSPMMapping row.
        com.adventnet.persistence.DataObject probe = switchRows("sw1", 1, 10, "sw1.local");
        probe.addRow(row("OpUtilsResources", "RESOURCEID", 502L));
        probe.addRow(row("IPResources", "RESOURCEID", 502L, "IPADDRESS", "10.1.1.6"));
        probe.addRow(row("SNMPResources", "RESOURCEID", 502L, "SYSNAME", "sw3"));
        probe.addRow(row("SPMInputConfig", "CONFIG_ID", 602L, "SWITCH_ID", 502L, "SWITCHNAME", "sw3", "STATUS", 3));
        probe.addRow(row("SPMSummary", "CONFIG_ID", 602L, "USED", 4, "TOTAL", 8));
        // The migration is sent as an Add; the reads check that the missing switch's rows are now
        // stored.
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request(OpUtilsSPMListener.OPERATION_DATAMIGRATION, "DataObject", probe), 1501)));
        assertEquals("sw3", value("select SWITCHNAME from SPMInputConfig where CONFIG_ID = ?", 602L));
        assertEquals("10.1.1.6", value("select IPADDRESS from IPResources where RESOURCEID = ?", 502L));
        assertEquals("4", value("select USED from SPMSummary where CONFIG_ID = ?", 602L));
    }

    /** An update that carries only a switch's IP rows (no SPMSummary row on either side) still updates the IP on the central and is answered as success. */
    @Test
    void aMergeOfOnlyTheIPRowsUpdatesTheIP() throws Exception {
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request(1, "DataObject", switchRows("sw1", 1, 10, "sw1.local")), 1501)));
        com.adventnet.persistence.DataObject ipOnly = DataAccess.constructDataObject();
        ipOnly.addRow(row("OpUtilsResources", "RESOURCEID", 501L));
        ipOnly.addRow(row("IPResources", "RESOURCEID", 501L, "IPADDRESS", "10.1.1.5", "DNSNAME", "moved.local"));
        assertEquals(SPPNOCHandler.DispatchResult.SUCCESS, SPPNOCHandler.getInstance().dispatchInbound(
            TwoRoles.sendToCentral("Update", request(2, "DataObject", ipOnly), 1501), TwoRoles.region()));
        assertEquals("moved.local", value("select DNSNAME from IPResources where RESOURCEID = ?", 501L));
    }

    /** A migrated switch the central already holds takes the probe's device mapping (MOID). */
    @Test
    void aMigrationOfASwitchTheCentralHasTakesTheProbesMapping() throws Exception {
        com.adventnet.persistence.DataObject added = switchRows("sw1", 1, 10, "sw1.local");
        // The central first stores sw1 mapped to MOID 11.
        added.addRow(row("OPMToSPMMapping", "CONFIGID", 601L, "MOID", 11L));
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request(1, "DataObject", added), 1501)));
        com.adventnet.persistence.DataObject probe = switchRows("sw1", 1, 10, "sw1.local");
        probe.addRow(row("OPMToSPMMapping", "CONFIGID", 601L, "MOID", 22L));
        // The migration carries MOID 22 for the same configuration, and the read expects 22, so
        // the probe's mapping replaces the central's.
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request(OpUtilsSPMListener.OPERATION_DATAMIGRATION, "DataObject", probe), 1501)));
        assertEquals("22", value("select MOID from OPMToSPMMapping where CONFIGID = ?", 601L));
    }

    /**
     * Puts the payload under the given key: DataObject for adds, merges and migrations, Criteria
     * for deletes.
     */
    static HashMap<String, Object> request(int operation, String key, Object data) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("OperationType", operation);
        map.put(key, data);
        return map;
    }

    /** A switch's rows as the probe's OpUtils module holds them: resource 501, configuration 601. */
    private static com.adventnet.persistence.DataObject switchRows(String name, int status, int used, String dns) throws Exception {
        com.adventnet.persistence.DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row("OpUtilsResources", "RESOURCEID", 501L));
        dobj.addRow(row("IPResources", "RESOURCEID", 501L, "IPADDRESS", "10.1.1.5", "DNSNAME", dns, "MACADDRESS", "00:11:22:33:44:55"));
        dobj.addRow(row("SNMPResources", "RESOURCEID", 501L, "SYSNAME", name, "SYSUPTIME", 1000L));
        dobj.addRow(row("SPMInputConfig", "CONFIG_ID", 601L, "SWITCH_ID", 501L, "SWITCHNAME", name, "STATUS", status,
            "LAST_SCAN_TIME", 1700000000000L));
        // AVAILABLE is 24 minus used, so used 10 gives 14 and used 20 gives 4, while TOTAL stays
        // 24.
        dobj.addRow(row("SPMSummary", "CONFIG_ID", 601L, "USED", used, "AVAILABLE", 24 - used, "TRANSIENT", 0, "TOTAL", 24));
        return dobj;
    }

    /**
     * Reads the arguments as alternating column names and values; an odd count makes
     * columnsAndValues[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Passes the ID to ProbeWire as text, and results are compared as strings such as "10".
     */
    static String value(String sql, long id) throws Exception {
        return ProbeWire.value(sql, String.valueOf(id));
    }
}
