/*
 * The first test has the central take a configlet added on one probe (type 2602) and store it with
 * its contents. The central then queues it for the other probe, probe-b, and not for the sender.
 * The second test checks on the probe that the settings, configlets and compliance listeners
 * register types 2602, 2611 and 2612 with NOCServerCommAPI each time they are created. It also
 * checks that stopping them removes all three, over two start and stop cycles.
 */
package com.me.opmanager.itomee.ncm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.InstanceSettings;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.TwoRoles;

class NCMEESettingsListenerTest {
    @Test
    void aConfigletAddedOnOneProbeIsStoredOnTheCentralAndRelayedToTheOtherProbes() throws Exception {
        String region = TwoRoles.central();
        InstanceSettings.get().setProperty("ncm", "true");
        // probe-b is the second probe that the relay should reach.
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, CLASSNAME, MOID, PROBEID, SITEID) values "
            + "('probe-b', 'Probe B', 'Region', 5, 'RegionalServerInfo', 20000000001, 20000000001, 2)");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME) values ('probe-b', 'Linux')");
        TwoRoles.listen(SPPNOCHandler.getInstance(), 2602, NCMEESettingsListener.getInstance());
        // probe-b's queue is read before the post, so the later read counts only the relay.
        SPPNOCHandler.getInstance().getStoredData("probe-b");

        com.adventnet.persistence.DataObject configlet = DataAccess.constructDataObject();
        Row row = new Row("NCMTemplate");
        row.set("TEMPLATE_ID", 11L);
        row.set("TEMPLATE_NAME", "vlan-10");
        configlet.addRow(row);
        // The configlet's text travels outside the NCMTemplate row, under CONTENTS in
        // AdditionalParameters.
        HashMap<String, Object> contents = new HashMap<>();
        contents.put("CONTENTS", "vlan 10");
        HashMap<String, Object> request = new HashMap<>();
        request.put("OperationType", NCMEESettingsListener.OPERATION_ADD_CONFIGLETS);
        request.put("DataObject", configlet);
        request.put("AdditionalParameters", contents);

        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request, 2602)));

        // The central stores the row with the text from AdditionalParameters filled into
        // TEMPLATE_CONTENTS.
        assertEquals("vlan 10", ProbeWire.value("select TEMPLATE_CONTENTS from NCMTemplate where TEMPLATE_NAME = ?", "vlan-10"));
        List<DataObject> relayed = TwoRoles.of(SPPNOCHandler.getInstance().getStoredData("probe-b"), 2602);
        assertEquals(1, relayed.size());
        HashMap<?, ?> sent = (HashMap<?, ?>) relayed.get(0).getObjectData();
        assertEquals(NCMEESettingsListener.OPERATION_ADD_CONFIGLETS, sent.get("OperationType"));
        // The relay keeps AdditionalParameters, so probe-b gets the text as well.
        assertEquals("vlan 10", ((HashMap<?, ?>) sent.get("AdditionalParameters")).get("CONTENTS"));
        assertTrue(TwoRoles.of(SPPNOCHandler.getInstance().getStoredData(region), 2602).isEmpty(), "the probe it came from gets nothing back");
    }

    @Test
    void theProbesSettingsConfigletAndComplianceListenersListenAgainAfterAStopAndStart() throws Exception {
        TestDatabase.use("probe");
        InstanceSettings.get().setProperty("ncm", "true");
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        // Stopping first means the loop starts with no registrations, whatever earlier tests left
        // behind.
        stop();
        // Two cycles show that a start after a stop registers the types again, not just the first
        // start.
        for (int start = 0; start < 2; start++) {
            NCMEESettingsListener.getInstance();
            NCMEEConfigletsListener.getInstance();
            NCMEEComplianceListener.getInstance();
            // The message names the cycle that failed.
            assertTrue(api.isNotificationTypeExist(2602) && api.isNotificationTypeExist(2611) && api.isNotificationTypeExist(2612), "start " + start);
            stop();
            // Any one of the three types still registered fails the check.
            assertFalse(api.isNotificationTypeExist(2602) || api.isNotificationTypeExist(2611) || api.isNotificationTypeExist(2612));
        }
    }

    /** What RemoteProbe.shutDown does for these listeners. */
    private static void stop() {
        // The shutdown order matches the creation order in the loop.
        NCMEESettingsListener.getInstance().shutDown();
        NCMEEConfigletsListener.getInstance().shutDown();
        NCMEEComplianceListener.getInstance().shutDown();
    }
}
