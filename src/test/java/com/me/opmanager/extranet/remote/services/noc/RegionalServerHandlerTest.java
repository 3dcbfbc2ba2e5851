/*
 * Tests the central's handling of probe records: registration, deletion, re-registration, edit and
 * clock difference. Most tests register a probe through ProbeWire and then check the rows it
 * leaves with single-value queries keyed by the probe name. The central is set up once for the
 * class, so the database and the singletons carry state from test to test. For that reason each
 * test uses its own probe name, except the edit test, which rebuilds the central through TwoRoles.
 */
package com.me.opmanager.extranet.remote.services.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.adventnet.me.itom.framework.tags.TagService;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalCCMListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.TwoRoles;

class RegionalServerHandlerTest {
    /**
     * Three queries, each keyed by the probe name or region id, that find rows written by
     * registration. The delete test expects every one of them to return a value before the delete
     * and null after it.
     */
    private static final String[] ADDED = {"select NAME from ManagedObject where NAME = ?",
        "select NAME from RegionalServerInfo where NAME = ?", "select AUTHKEY from EEPIKDetails where REGIONID = ?"};

    @BeforeAll
    static void central() throws Exception {
        // Runs once for the whole class, not before each test, so later tests see the rows and
        // caches left by earlier ones.
        ProbeWire.central();
    }

    @Test
    void deleteRegionalServerRemovesWhatRegistrationAdded() throws Exception {
        // The key is kept from the registration reply so the end of the test can show it no longer
        // authenticates once the probe is gone.
        String authKey = ProbeWire.register("probeDel").getAttribute("authKey");
        for (String sql : ADDED) {
            assertNotNull(ProbeWire.value(sql, "probeDel"), sql);
        }
        RegionalServerHandler.getInstance().deleteRegionalServer("probeDel");
        for (String sql : ADDED) {
            assertNull(ProbeWire.value(sql, "probeDel"), sql);
        }
        assertFalse(ProbeAuthenticationHandler.getInstance().isRegionExists("probeDel"));
        // A Get carrying the old key is refused with 401, because the region no longer exists in
        // the authentication handler.
        assertEquals(401, ProbeWire.post(ProbeWire.LISTENER, "probeDel", authKey, "Get", null).status);
    }

    /** A probe deleted on the central registers again under the same id, and its Probe Tester poll is added again. */
    @Test
    void aDeletedProbeRegistersAgain() throws Exception {
        String tester = "select NAME from PolledData where AGENT = ?";
        ProbeWire.register("probeAgain");
        // The Probe Tester poll is not necessarily there when register returns, so awaitValue
        // polls for it, up to 200 tries 50 ms apart.
        assertTrue(TwoRoles.awaitValue(tester, "probeAgain", "Probe Tester"));
        // The MOID is captured so the test can show that registering again under the same name
        // gets the same MOID back.
        String moID = ProbeWire.value("select MOID from ManagedObject where NAME = ?", "probeAgain");
        // This uses deleteAllEntryInRegionalServer, not deleteRegionalServer, and expects it to
        // report success.
        assertTrue(RegionalServerHandler.getInstance().deleteAllEntryInRegionalServer("probeAgain"));
        assertNull(ProbeWire.value(tester, "probeAgain"));

        ProbeWire.register("probeAgain");
        assertEquals(moID, ProbeWire.value("select MOID from ManagedObject where NAME = ?", "probeAgain"));
        assertTrue(TwoRoles.awaitValue(tester, "probeAgain", "Probe Tester"));
        // What the central queues for it (the patch version, 14) is kept for it to read.
        assertEquals(1, TwoRoles.of(SPPNOCHandler.getInstance().getStoredData("probeAgain"), 14).size());
    }

    /**
     * Probe edit: the tag goes to the edited probe's own id and the display name changes;
     * the change (450) is taken on the probe by RegionalCCMListener, applied where the object
     * exists (one database here: the row is set back first) and not sent back.
     */
    @Test
    void probeEditTagsTheProbeAndReachesIt() throws Exception {
        // Empties the database, points the region id back at this JVM's probe, registers it and
        // returns its name.
        String region = TwoRoles.central();
        // Drains anything already queued for the probe, so the later read holds only the batch
        // this edit produces.
        SPPNOCHandler.getInstance().getStoredData(region);
        Properties edit = new Properties();
        edit.setProperty("name", region);
        edit.setProperty("displayName", "Probe One");
        edit.setProperty("natName", "127.0.0.1");
        edit.setProperty("natProtocol", "http");
        edit.setProperty("natPort", "8061");
        edit.setProperty("contactPerson", "Ops");
        edit.setProperty("contactEmail", "ops@example.com");
        edit.setProperty("serverMode", "PRIMARY");
        // The tag id 43 must reappear as key 43L in the Region tag map, mapped to the probe's own
        // id.
        edit.setProperty("tagId", "43");
        assertTrue(RegionalServerHandler.getInstance().updateProbeNATSettings(edit));
        long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(region);
        assertEquals(Collections.singletonList(probeID), TagService.getInstance().getTagEntityMap("Region", true).get("Region").get(43L));
        assertEquals("Probe One", ProbeWire.value("select DISPLAYNAME from ManagedObject where NAME = ?", region));
        DataObject batch = SPPNOCHandler.getInstance().getStoredData(region);
        assertEquals(1, TwoRoles.of(batch, 450).size());

        // One database serves both roles, so the display name is reset here. That way the probe
        // applying the change shows up as a real update.
        TestDatabase.exec("update ManagedObject set DISPLAYNAME = NAME");
        // Switches to role 2, so the listener singleton made on the next line registers on the
        // probe side.
        NmsUtil.setServerRole(2);
        RegionalCCMListener.getInstance();
        assertTrue(TwoRoles.publishOnProbe(batch));
        assertTrue(TwoRoles.awaitValue("select DISPLAYNAME from ManagedObject where NAME = ?", region, "Probe One"));
        // Nothing of type 450 is queued back toward the central after the probe applies the edit.
        assertTrue(TwoRoles.of(TwoRoles.probeQueued(), 450).isEmpty());
        // Puts back the central role that the other tests in this class run in.
        NmsUtil.setServerRole(1);
    }

    /** A probe whose clock runs ten minutes behind the central's registers with that difference (600000 ms), in the reply and stored. */
    @Test
    void registrationKeepsTheProbesClockDifference() throws Exception {
        DataObject request = ProbeWire.idRequest("probeClock");
        Element root = request.getElementData();
        // Moves the probe's reported time 10 × 60 × 1000 = 600000 ms behind now. The central is
        // expected to compute the same 600000 as the difference.
        XmlParseUtil.getFirstChild(root).setAttribute("regionTime", String.valueOf(System.currentTimeMillis() - 10 * 60 * 1000));
        request.setElementData(root);
        // Posted with the installation key, as a probe that has not registered yet would do.
        ProbeWire.Reply reply = ProbeWire.post(ProbeWire.LISTENER, "probeClock", ProbeWire.installationKey, "Post", request);
        assertEquals("600000", XmlParseUtil.getFirstChild(reply.object().getElementData()).getAttribute("timeDiff"));
        assertEquals("600000", ProbeWire.value("select TIMEDIFF from RegionalServerInfo where NAME = ?", "probeClock"));
    }

    /** Deleting a probe the central does not know leaves the central's own objects (probe id 0) in place. */
    @Test
    void deletingAnUnknownProbeKeepsTheCentralsOwnObjects() throws Exception {
        // Probe id 0 is set before adding the node, so the node counts as one of the central's own
        // objects.
        DBServer.topodb.setProbeID(0);
        OpManagerObject node = new OpManagerObject();
        node.setName("10.9.9.9");
        node.setType("Router");
        DBServer.topodb.addObject(node);
        // A name the central never registered. The check below shows the node under probe id 0
        // survives the delete.
        RegionalServerHandler.getInstance().deleteRegionalServer("noSuchProbe");
        assertEquals("10.9.9.9", ProbeWire.value("select NAME from ManagedObject where NAME = ?", "10.9.9.9"));
    }
}
