package com.me.opmanager.extranet.remote.communication.fw.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

class ProbeStatusHandlerTest {
    @AfterEach
    void release() {
        CentralOverHttp.release();
    }

    /**
     * Heartbeat, in halves: ProbeStatusUpdater queues its Status element (16) on the
     * probe; handed to the central's back end it reaches ProbeStatusHandler, which stamps the
     * probe's last update time and poll interval on the central.
     */
    @Test
    void heartbeatUpdatesTheProbesLastUpdateTimeOnTheCentral() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        // Called only for its effect of creating the singleton before the heartbeat reaches the
        // central; the returned instance is not used.
        ProbeStatusHandler.getInstance();
        String region = NOCServerCommAPI.getInstance().getRegionID();
        // The probe's own stamp of its last contact lands in the shared database too: clear it before the central's turn.
        TestDatabase.exec("update RegionalServerInfo set LASTUPDATETIME = 0");
        // The session's in-memory stamp is reset as well, so the later check on it cannot pass on
        // a value left from an earlier test.
        SPPNOCHandler.getInstance().getSession(region).setLastUpdateTime(0, false);
        // Taken after both resets: each stamp checked below must be at least this, so only this
        // heartbeat can satisfy them.
        long before = System.currentTimeMillis();

        DataObject status = CentralOverHttp.heartbeat(session);

        Properties sent = XmlParseUtil.getProperties(status.getElementData());
        assertEquals("true", sent.getProperty("ProbeStatusUpdate"));
        assertEquals(region, sent.getProperty("RegionID"));
        String stored = ProbeWire.value("select LASTUPDATETIME from RegionalServerInfo where NAME = ?", region);
        assertNotNull(stored);
        assertTrue(Long.parseLong(stored) >= before, "stored " + stored);
        assertTrue(SPPNOCHandler.getInstance().getSession(region).getLastUpdateTime() >= before);
        // The poll interval the probe sent must be what the central stored for the probe's managed
        // object.
        assertEquals(sent.getProperty("UpdatePollInterval"), ProbeWire.value("select POLLINTERVAL from ManagedObject where NAME = ?", region));
    }
}
