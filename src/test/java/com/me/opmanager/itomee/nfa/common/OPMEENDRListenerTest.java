/*
 * Checks both directions of OPMEENDRListener on type 3104 by recording the calls that reach
 * NDRServiceEEUtil.CALLS. A probe's status update, posted to the central, becomes one call
 * carrying the probe's ID and the status as a Boolean. A tracked-probe update sent to a probe
 * becomes two calls on the probe. listen rebuilds the listener under a given server role between
 * the halves.
 */
package com.me.opmanager.itomee.nfa.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.adventnet.ndr.service.NDRServiceEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.itomee.TwoRoles;

class OPMEENDRListenerTest {
    @Test
    void aProbesNDRStatusReachesTheCentralAndTheTrackedProbeReachesTheProbe() throws Exception {
        String region = TwoRoles.central();
        // Role 1 is the role the central half runs under.
        listen(1);
        HashMap<String, Object> status = new HashMap<>();
        status.put("Action", OPMEENDRListener.ACTION_STATUS_FROM_PROBE);
        status.put("Status", "true");
        // Clearing the record makes the first entry the one this post causes.
        NDRServiceEEUtil.CALLS.clear();
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Update", status, 3104)));
        long probeID = Long.parseLong(ProbeWire.value("select PROBEID from ManagedObject where NAME = ?", region));
        // The string "true" arrives as the Boolean true, next to the probe's numeric ID from
        // ManagedObject.
        assertArrayEquals(new Object[] {"updateNDRStatusFromProbe", probeID, true}, NDRServiceEEUtil.CALLS.get(0));

        HashMap<String, Object> tracked = new HashMap<>();
        tracked.put("Action", OPMEENDRListener.ACTION_UPDATE_TRACKED_PROBE);
        tracked.put("TrackedProbeId", "20000000001");
        tracked.put("TrackedProbeName", "probe-b");
        // The batch is built while the listener is still in the central role.
        DataObject batch = TwoRoles.sendToProbe("Update", tracked, 3104);
        NDRServiceEEUtil.CALLS.clear();
        listen(2);
        try {
            assertTrue(TwoRoles.publishOnProbe(batch));
            // The wait ends once both calls of the probe side are recorded.
            assertTrue(TwoRoles.await(() -> NDRServiceEEUtil.CALLS.size() == 2));
        } finally {
            // Restores the central role even if the wait fails.
            listen(1);
        }
        // Made on the probe, the listener first asks the central for the status.
        assertArrayEquals(new Object[] {"sendNDRStatusCheckRequest"}, NDRServiceEEUtil.CALLS.get(0));
        // The tracked probe's ID and name are passed on as the strings that were sent.
        assertArrayEquals(new Object[] {"handleNDRStatusUpdateFromCentral", "20000000001", "probe-b"}, NDRServiceEEUtil.CALLS.get(1));
    }

    /** The listener made anew in the given role, as that role's server start makes it. */
    private static void listen(int role) {
        // The old listener is shut down before the role changes, so getInstance builds a new one
        // under the new role.
        OPMEENDRListener.getInstance().shutDown();
        NmsUtil.setServerRole(role);
        OPMEENDRListener.getInstance();
    }
}
