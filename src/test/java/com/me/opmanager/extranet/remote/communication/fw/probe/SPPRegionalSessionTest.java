package com.me.opmanager.extranet.remote.communication.fw.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.itomee.TwoRoles;

import java.util.Properties;

class SPPRegionalSessionTest {
    @AfterEach
    void release() {
        CentralOverHttp.release();
    }

    /**
     * Probe half over HTTP: IDCheck posts the ID request with the installation key to the
     * central's RegionalListener (servlets in this JVM, role flag 1 during the call) and stores the
     * reply's moID and issued auth key.
     */
    @Test
    void idCheckRegistersWithTheCentralAndStoresMoIdAndAuthKey() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        // The region is read before registering; the rows checked below are keyed by it.
        String region = api.getRegionID();

        assertTrue(CentralOverHttp.register(session));

        String moID = ProbeWire.value("select MOID from ManagedObject where NAME = ?", region);
        String authKey = ProbeWire.value("select AUTHKEY from EEPIKDetails where REGIONID = ?", region);
        assertNotNull(moID);
        assertNotNull(authKey);
        // The probe ID the API now holds is the MOID the central gave the probe's managed object.
        assertEquals(Long.parseLong(moID), api.getProbeID());
        // From here the probe authenticates with the key the central issued, not the installation
        // key connect set.
        assertEquals(authKey, api.getAuthKey());
        assertTrue(SPPRegionalSession.ID_REQUEST_STATUS);
        // connect set this to false; only the successful registration could have turned it on.
        assertTrue(session.warmStart);
        // The reply is kept in the details file for the next start.
        String saved = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                com.adventnet.nms.util.InstanceSettings.home(), NOCServerCommAPI.FILE_NAME)), "UTF-8");
        // The details file stores both values as quoted attributes.
        assertTrue(saved.contains("authKey=\"" + authKey + "\""), saved);
        assertTrue(saved.contains("probeID=\"" + moID + "\""), saved);
    }

    /**
     * Central details and the probe's address: a probe registered with its web port gives the central its
     * address (FailOverDetails); on the probe the central's details come from its tables, and the
     * connection check (a CheckConnection the central answers) passes on the central's port and
     * fails on another.
     */
    @Test
    void centralDetailsAndConnectionCheckOnTheProbe() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        // The web port is set only for the registration and cleared in finally, so later tests
        // register without it.
        System.setProperty("opm.web.port", "8061");
        try {
            assertTrue(CentralOverHttp.register(session));
        } finally {
            System.clearProperty("opm.web.port");
        }
        // The row is awaited with an expected value rather than read once.
        assertTrue(TwoRoles.awaitValue("select PORTNUMBER from FailOverDetails where PROTOCOL = ?", "http", "8061"));

        DistributedProbeUtil util = new DistributedProbeUtil();
        Properties primary = (Properties) ((Properties) util.getCentralDetails().get("CentralDetails")).get("PRIMARY");
        assertEquals("127.0.0.1", primary.get("ServerName"));
        // The central's details report the port connect bound, as a string.
        assertEquals(String.valueOf(CentralOverHttp.port()), primary.get("ServerPort"));
        assertFalse(util.testConnection("http", "127.0.0.1", String.valueOf(CentralOverHttp.port()), "Primary").containsKey("errMsg"));
        // A port other than the central's must fail the check and report errMsg.
        assertTrue(util.testConnection("http", "127.0.0.1", "1", "Primary").containsKey("errMsg"));
    }
}
