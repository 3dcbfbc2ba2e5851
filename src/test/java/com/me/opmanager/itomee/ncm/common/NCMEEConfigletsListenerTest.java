/*
 * Runs both halves of a configlet sync on notification type 2611. The central compares the
 * configlets a probe reports holding with its own and sends back one answer. The probe then stores
 * that answer from its own database. The answer object from the central half is the only state
 * carried into the probe half.
 */
package com.me.opmanager.itomee.ncm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.InstanceSettings;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.TwoRoles;

/** Both sides share the test database, so each half starts from its own server's rows. */
class NCMEEConfigletsListenerTest {
    @Test
    void aSyncAnswersTheProbeWithTheConfigletsItLacks() throws Exception {
        String region = TwoRoles.central();
        InstanceSettings.get().setProperty("ncm", "true");
        TwoRoles.listen(SPPNOCHandler.getInstance(), 2611, NCMEEConfigletsListener.getInstance());
        // The central holds configlets 11, 12 and 13. Variable 31 belongs to 13, so it should
        // travel with that configlet.
        TestDatabase.exec("insert into NCMTemplate (TEMPLATE_ID, TEMPLATE_NAME, TEMPLATE_CONTENTS) values "
            + "(11, 'vlan-10', 'vlan 10'), (12, 'ntp', 'ntp server 10.0.0.5'), (13, 'banner', 'banner motd $text$')");
        TestDatabase.exec("insert into NCMConfigletVariables (VARIABLE_ID, CONFIGLETID, VARIABLE_NAME) values (31, 13, 'text')");
        // Queued data is cleared first, so the single answer below can only come from this sync.
        SPPNOCHandler.getInstance().getStoredData(region);
        HashMap<String, Object> held = new HashMap<>();
        // The probe reports what it holds both by ID and by name. Here that is configlet 11 alone,
        // so 12 and 13 are the ones it lacks.
        held.put("CONFIGLET_ID_LIST", new ArrayList<>(List.of(11L)));
        held.put("CONFIGLET_NAME_LIST", new ArrayList<>(List.of("vlan-10")));
        HashMap<String, Object> request = new HashMap<>();
        request.put("OperationType", NCMEEConfigletsListener.SYNC_CONFIGLETS_OPERATION);
        request.put("PROBE_CONFIGLET_DETAILS", held);

        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Sync", request, 2611)));
        List<DataObject> answer = TwoRoles.of(SPPNOCHandler.getInstance().getStoredData(region), 2611);
        assertEquals(1, answer.size());

        // The probe, holding configlet 11 only, stores what came.
        TestDatabase.use("probe");
        InstanceSettings.get().setProperty("ncm", "true");
        // On the probe, the listener is attached to NOCServerCommAPI instead of SPPNOCHandler.
        TwoRoles.listen(NOCServerCommAPI.getInstance(), 2611, NCMEEConfigletsListener.getInstance());
        TestDatabase.exec("insert into NCMTemplate (TEMPLATE_ID, TEMPLATE_NAME, TEMPLATE_CONTENTS) values (11, 'vlan-10', 'vlan 10')");
        try {
            assertTrue(TwoRoles.publishOnProbe(answer.get(0)));
            // The second argument is the failure message, which shows the IDs actually present. 11
            // already existed, so the expected list proves 12 and 13 were added.
            assertTrue(TwoRoles.await(() -> "[11, 12, 13]".equals(TestDatabase.column("select TEMPLATE_ID from NCMTemplate order by 1"))),
                TestDatabase.column("select TEMPLATE_ID from NCMTemplate order by 1"));
        } finally {
            // Deregistering in finally means type 2611 is not left attached for later tests if the
            // wait fails.
            NOCServerCommAPI.getInstance().deRegister(2611);
        }
        // Variable 31 reached the probe with configlet 13.
        assertEquals("[31]", TestDatabase.column("select VARIABLE_ID from NCMConfigletVariables"));
    }
}
