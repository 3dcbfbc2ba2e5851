/*
 * Checks both directions of the group-details listener. With the listener made in the central role
 * (1), a probe's sync-all request posted to the central must cause exactly one
 * sendAllGroupDetailsForProbe call that carries the probe's region. A device-group add batch is
 * then built for the probe and published after the listener is remade in the probe role (2). The
 * probe receiver must then record addOrUpdateDevGrpFrmCentral with the same operation type and
 * group table. The finally block puts the listener back in the central role even when the probe
 * step fails.
 */
package com.me.opmanager.itomee.nfa.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opmeenfa.service.probe.ProbeGroupReceiver;
import com.adventnet.opmeenfa.util.CentralGroupHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.itomee.TwoRoles;

class OPMEENFAGroupDetailsListenerTest {
    @Test
    void aProbesSyncRequestReachesTheCentralAndAGroupChangeReachesTheProbe() throws Exception {
        String region = TwoRoles.central();
        listen(1);
        // Cleared just before posting, so the size check counts only the call this request causes.
        CentralGroupHandler.CALLS.clear();
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request(OPMEENFAGroupDetailsListener.OPERATION_SYNC_ALL_GROUP_REQUEST, 1, null), 3102)));
        assertEquals(1, CentralGroupHandler.CALLS.size());
        assertArrayEquals(new Object[] {"sendAllGroupDetailsForProbe", region}, CentralGroupHandler.CALLS.get(0));

        Hashtable<String, Object> group = new Hashtable<>();
        group.put("GROUPNAME", "Branch routers");
        // The batch is only built here, while still in the central role; it is published after the
        // switch to the probe role.
        DataObject batch = TwoRoles.sendToProbe("Add", request(OPMEENFAGroupDetailsListener.OPERATION_DEVICE_GROUP_DETAILS,
            OPMEENFAGroupDetailsListener.OPERATION_TYPE_ADD, group), 3102);
        listen(2);
        ProbeGroupReceiver.CALLS.clear();
        try {
            assertTrue(TwoRoles.publishOnProbe(batch));
            // Waits through TwoRoles.await until the probe receiver has recorded a call, rather
            // than checking right after publishing.
            assertTrue(TwoRoles.await(() -> !ProbeGroupReceiver.CALLS.isEmpty()));
        } finally {
            listen(1);
        }
        assertArrayEquals(new Object[] {"addOrUpdateDevGrpFrmCentral", OPMEENFAGroupDetailsListener.OPERATION_TYPE_ADD, group},
            ProbeGroupReceiver.CALLS.get(0));
    }

    /** The listener made anew in the given role, as that role's server start makes it. */
    private static void listen(int role) {
        // Shutting down first makes the following getInstance return a listener created under the
        // role set between the two calls.
        OPMEENFAGroupDetailsListener.getInstance().shutDown();
        NmsUtil.setServerRole(role);
        OPMEENFAGroupDetailsListener.getInstance();
    }

    /**
     * Builds the map the listener reads under the keys GroupType, OperationType and
     * ResourceObject; the sync request passes null details.
     */
    private static HashMap<String, Object> request(int groupType, int operationType, Object details) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("GroupType", groupType);
        map.put("OperationType", operationType);
        map.put("ResourceObject", details);
        return map;
    }
}
