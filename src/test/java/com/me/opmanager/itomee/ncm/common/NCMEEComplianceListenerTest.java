/*
 * Checks that on the central, a compliance policy posted by one probe on notification type 2612 is
 * queued for every other known probe but not for the sender. A second probe, probe-b, is made
 * known through ManagedObject and RegionalServerInfo rows. Afterwards both probes' stored queues
 * are read.
 */
package com.me.opmanager.itomee.ncm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.InstanceSettings;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.TwoRoles;

class NCMEEComplianceListenerTest {
    @Test
    void aPolicyFromOneProbeIsRelayedToTheOtherProbes() throws Exception {
        String region = TwoRoles.central();
        // The NCM property is set before the listener is attached.
        InstanceSettings.get().setProperty("ncm", "true");
        // MOID and PROBEID differ from the sender's, so probe-b is the one relay target.
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, CLASSNAME, MOID, PROBEID, SITEID) values "
            + "('probe-b', 'Probe B', 'Region', 5, 'RegionalServerInfo', 20000000001, 20000000001, 2)");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME) values ('probe-b', 'Linux')");
        TwoRoles.listen(SPPNOCHandler.getInstance(), 2612, NCMEEComplianceListener.getInstance());
        // Both queues are read once before the post. The reads after it can then be compared
        // against only what the post queues, which the emptiness check for the sender depends on.
        SPPNOCHandler.getInstance().getStoredData("probe-b");
        SPPNOCHandler.getInstance().getStoredData(region);

        com.adventnet.persistence.DataObject policy = DataAccess.constructDataObject();
        Row row = new Row("NCMTemplate");
        row.set("TEMPLATE_ID", 21L);
        row.set("TEMPLATE_NAME", "no-telnet");
        policy.addRow(row);
        HashMap<String, Object> request = new HashMap<>();
        request.put("OperationType", NCMEEComplianceListener.OPERATION_DISTRIBUTE_POLICY_DATA);
        request.put("DataObject", policy);

        // The policy goes up as an Add from the registered probe.
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request, 2612)));

        List<DataObject> relayed = TwoRoles.of(SPPNOCHandler.getInstance().getStoredData("probe-b"), 2612);
        assertEquals(1, relayed.size());
        // The relayed payload is the request map itself, so its keys can be compared one by one.
        HashMap<?, ?> sent = (HashMap<?, ?>) relayed.get(0).getObjectData();
        assertEquals(NCMEEComplianceListener.OPERATION_DISTRIBUTE_POLICY_DATA, sent.get("OperationType"));
        assertEquals("no-telnet", ((com.adventnet.persistence.DataObject) sent.get("DataObject")).getFirstValue("NCMTemplate", "TEMPLATE_NAME"));
        assertTrue(TwoRoles.of(SPPNOCHandler.getInstance().getStoredData(region), 2612).isEmpty(), "the probe it came from gets nothing back");
    }
}
