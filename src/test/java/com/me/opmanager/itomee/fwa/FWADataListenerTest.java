/*
 * Exercises FWADataListener on the central by packing operation maps as if probe P1 had sent them,
 * then reads the resulting tables back with SQL. map builds the three-key operation map and device
 * wraps one Resources row in it. deliver puts each map in a one-item batch and hands it to
 * SPPRegionalCommBE, so every delivery in both tests is attributed to region P1. The second test
 * deletes and re-registers P1 and restarts the listener before it inserts its own rows.
 */
package com.me.opmanager.itomee.fwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;

class FWADataListenerTest {
    /**
     * Central half: the FWA collector's inventory maps (module 4100) handed to the central's
     * back end as a probe's batch: two resources (the second's name clashes and gets the region's
     * suffix), an interface and the dashboard summary are written with the probe mapping.
     */
    @Test
    void inventoryMapsWriteTheirRowsOnTheCentral() throws Exception {
        // The server takes the central role before P1 is registered, and both happen before
        // anything is delivered.
        ProbeWire.central();
        ProbeWire.register("P1");
        // Called only to create the listener, so that the deliveries below have something to
        // reach.
        FWADataListener.getInstance();
        deliver(device(11L, "fw1"));
        // Same name as device 11 under a new ID: this is the clash that should give ID 12 the
        // display name fw1_P1.
        deliver(device(12L, "fw1"));
        WritableDataObject intf = new WritableDataObject();
        Row row = new Row("InterfaceInfo");
        row.set("RID", 11L);
        intf.addRow(row);
        // RID 11 ties the interface to the first device.
        deliver(map(FWADataListener.ADD_UPDATE_INTF, "Add", intf));
        HashMap<String, Object> summary = map(FWADataListener.DASHBOARD_DATA, null, null);
        Map<Integer, Map> data = new HashMap<>();
        data.put(1, Map.of("tunnels", 3));
        // Key 1 is expected to appear as JSON in the VPN column. The entry under key 9 is checked
        // only by SECURITY staying null.
        data.put(9, Map.of("ignored", 1));
        summary.put(FWADataListener.MAP_OBJECT_STRING, data);
        deliver(summary);

        assertEquals("fw1", ProbeWire.value("select RESOURCENAME from Resources where RESOURCEID = cast(? as bigint)", "11"));
        assertEquals("fw1_P1", ProbeWire.value("select DISPLAYNAME from Resources where RESOURCEID = cast(? as bigint)", "12"));
        // Both devices count, including the renamed one, so the rename does not drop the probe
        // mapping.
        assertEquals("2", ProbeWire.value("select count(*) from FWADeviceToProbeMapping where PROBENAME = ?", "P1"));
        assertEquals("1", ProbeWire.value("select count(*) from InterfaceInfo where RID = cast(? as bigint)", "11"));
        assertEquals(3, new JSONObject(ProbeWire.value("select VPN from FwaProbeSummary where PROBE_NAME = ?", "P1")).getInt("tunnels"));
        assertTrue(ProbeWire.value("select SECURITY from FwaProbeSummary where PROBE_NAME = ?", "P1") == null);
    }

    /** A firewall the central holds itself (no probe mapping) clashes by name and by ID with what a probe sends. */
    @Test
    void centralOwnResourcesAreSeenWhenAProbeAddsOrSyncsTheSameNameOrId() throws Exception {
        ProbeWire.central();
        ProbeAuthenticationHandler.getInstance().deleteRegion("P1");
        ProbeWire.register("P1");
        FWADataListener.getInstance().shutDown();
        FWADataListener.getInstance();
        // Neither row has a probe mapping. ID 5 clashes by name with device 13, and ID 14 clashes
        // by ID with the sync below.
        TestDatabase.exec("insert into Resources (RESOURCEID, RESOURCENAME, DISPLAYNAME) values (5, 'fw9', 'fw9'), (14, 'old', 'old')");
        deliver(device(13L, "fw9"));
        assertEquals("fw9_P1", ProbeWire.value("select RESOURCENAME from Resources where RESOURCEID = cast(? as bigint)", "13"));

        HashMap<String, Object> sync = device(14L, "fwA");
        // Replaces the ADD_UPDATE_DEVICE operation that device() put under the same key.
        sync.put(FWADataListener.OPERATION_TYPE_STRING, FWADataListener.SYNC_OLD_RES);
        deliver(sync);
        assertEquals("fwA", ProbeWire.value("select RESOURCENAME from Resources where RESOURCEID = cast(? as bigint)", "14"));
        // After the sync, the central's own row 14 belongs to P1.
        assertEquals("P1", ProbeWire.value("select PROBENAME from FWADeviceToProbeMapping where RESOURCEID = cast(? as bigint)", "14"));
    }

    /**
     * Name and display name are set to the same value, and the row is sent with the Add action.
     */
    private static HashMap<String, Object> device(long id, String name) throws Exception {
        WritableDataObject resource = new WritableDataObject();
        Row row = new Row("Resources");
        row.set("RESOURCEID", id);
        row.set("RESOURCENAME", name);
        row.set("DISPLAYNAME", name);
        resource.addRow(row);
        return map(FWADataListener.ADD_UPDATE_DEVICE, "Add", resource);
    }

    /**
     * action and data may be null, as the dashboard summary passes them.
     */
    private static HashMap<String, Object> map(int operation, String action, Object data) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(FWADataListener.OPERATION_TYPE_STRING, operation);
        map.put(FWADataListener.ACTION_STRING, action);
        map.put(FWADataListener.DATA_OBJECT_STRING, data);
        return map;
    }

    /** As the probe's write thread posts it: a batch of one behind RegionalListener. */
    private static void deliver(HashMap<String, Object> map) throws Exception {
        DataObject one = DataObjectUtil.getDataObject(map);
        // Module 4100 selects the FWA listener. Both the item and the wrapper carry region P1.
        one.setNotificationType(4100);
        one.setRegionID("P1");
        Vector<DataObject> batch = new Vector<>();
        batch.add(one);
        DataObject wrapper = DataObjectUtil.getDataObject(batch);
        wrapper.setRegionID("P1");
        wrapper.setDataPriority(-1);
        // The region is passed again as the sender, and it must match the one set on the objects.
        SPPRegionalCommBE.getInstance().transferDataToNOC(wrapper, "P1");
    }
}
