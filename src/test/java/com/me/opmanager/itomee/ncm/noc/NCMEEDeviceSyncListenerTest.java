/*
 * Walks one device sync on notification type 2610 across three steps, switching databases between
 * roles. The central sends the probe the IDs it holds for it (1001, 1002). The probe, holding 1002
 * and 1003, replies with what must be dropped and added. The central, rebuilt with its original
 * rows, applies that reply. Only the queued DataObjects carry state from one step to the next.
 */
package com.me.opmanager.itomee.ncm.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.InstanceSettings;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.TwoRoles;

/** Both sides share the test database, so each half starts from its own server's rows. */
class NCMEEDeviceSyncListenerTest {
    @Test
    void theCentralDropsTheDevicesTheProbeNoLongerHasAndAddsItsNewOnes() throws Exception {
        // The probe asks; the central answers with the ids it holds for the probe.
        String region = centralWithDevices();
        HashMap<String, Object> start = new HashMap<>();
        start.put("OperationType", NCMEEDeviceSyncListener.OPERATION_SYNC_DEVICES);
        // The start request holds only the operation type.
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Sync", start, 2610)));
        List<DataObject> ids = new ArrayList<>();
        // addAll returns true once at least one type-2610 object is queued for the region, which
        // ends the wait.
        assertTrue(TwoRoles.await(() -> ids.addAll(TwoRoles.of(SPPNOCHandler.getInstance().getStoredData(region), 2610))));

        // The probe holds devices 1002 and 1003 and answers what the central must drop and add.
        NCMEEDeviceSyncListener.getInstance().shutDown();
        // The probe side uses its own database and a freshly created listener.
        TestDatabase.use("probe");
        InstanceSettings.get().setProperty("ncm", "true");
        NCMEEDeviceSyncListener.getInstance();
        // Compared with the central, 1001 is missing here and 1003 is new.
        TestDatabase.exec("insert into NCMResource (RESOURCEID, RESOURCENAME) values (1002, 'edge-2'), (1003, 'edge-3')");
        TestDatabase.exec("insert into NCMManagedStateHolder (RESOURCEID, VAL) values (1002, 'managed'), (1003, 'managed')");
        // The probe receives the central's ID list, the first object the wait collected.
        assertTrue(TwoRoles.publishOnProbe(ids.get(0)));
        List<DataObject> answer = new ArrayList<>();
        // The probe's reply is read from its own outgoing queue.
        assertTrue(TwoRoles.await(() -> answer.addAll(TwoRoles.of(TwoRoles.probeQueued(), 2610))));

        // The central applies the answer.
        NCMEEDeviceSyncListener.getInstance().shutDown();
        // The central rows are set up again, since the probe step replaced the database.
        centralWithDevices();
        assertEquals(200, TwoRoles.post(TwoRoles.batchOf(answer.get(0))));
        // Device 1001 is gone and 1003 is added, while 1002 stays.
        assertTrue(TwoRoles.await(() -> "[1002, 1003]".equals(TestDatabase.column("select RESOURCEID from NCMResource order by 1"))), TestDatabase.column("select RESOURCEID from NCMResource order by 1"));
        assertEquals("[1002, 1003]", TestDatabase.column("select RESOURCEID from NCMManagedStateHolder order by 1"));
        // The added device 1003 is mapped to the same probe as 1002.
        assertEquals("[1002:" + region + ", 1003:" + region + "]", TestDatabase.column("select RESOURCEID || ':' || PROBE from NCMDeviceToProbeMapping order by 1"));
    }

    /** A central (probe registered) whose NCM holds devices 1001 and 1002 of the probe. */
    private static String centralWithDevices() throws Exception {
        String region = TwoRoles.central();
        InstanceSettings.get().setProperty("ncm", "true");
        // The listener is created before listen attaches it to SPPNOCHandler for 2610.
        NCMEEDeviceSyncListener.getInstance();
        TwoRoles.listen(SPPNOCHandler.getInstance(), 2610, NCMEEDeviceSyncListener.getInstance());
        TestDatabase.exec("insert into NCMResource (RESOURCEID, RESOURCENAME) values (1001, 'edge-1'), (1002, 'edge-2')");
        TestDatabase.exec("insert into NCMManagedStateHolder (RESOURCEID, VAL) values (1001, 'managed'), (1002, 'managed')");
        TestDatabase.exec("insert into NCMDeviceToProbeMapping (RESOURCEID, PROBE) values (1001, '" + region + "'), (1002, '" + region + "')");
        // The central's queue for the region is cleared, so the first wait above sees only the
        // answer to the start request.
        SPPNOCHandler.getInstance().getStoredData(region);
        return region;
    }
}
