package com.me.opmanager.extranet.remote.communication.fw.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;

class SPPRegionalSessionTest
{
    @AfterEach
    void release()
    {
        CentralOverHttp.release();
    }

    /**
     * Job 3, probe half over HTTP: IDCheck posts the ID request with the installation key to the
     * central's RegionalListener (servlets in this JVM, role flag 1 during the call) and stores the
     * reply's moID and issued auth key.
     */
    @Test
    void idCheckRegistersWithTheCentralAndStoresMoIdAndAuthKey() throws Exception
    {
        SPPRegionalSession session = CentralOverHttp.connect();
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        String region = api.getRegionID();

        assertTrue(CentralOverHttp.register(session));

        String moID = ProbeWire.value("select MOID from ManagedObject where NAME = ?", region);
        String authKey = ProbeWire.value("select AUTHKEY from EEPIKDetails where REGIONID = ?", region);
        assertNotNull(moID);
        assertNotNull(authKey);
        assertEquals(Long.parseLong(moID), api.getProbeID());
        assertEquals(authKey, api.getAuthKey());
        assertTrue(SPPRegionalSession.ID_REQUEST_STATUS);
        assertTrue(session.warmStart);
        // The reply is kept in the details file for the next start.
        String saved = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                com.adventnet.nms.util.InstanceSettings.home(), NOCServerCommAPI.FILE_NAME)), "UTF-8");
        assertTrue(saved.contains("authKey=\"" + authKey + "\""), saved);
        assertTrue(saved.contains("probeID=\"" + moID + "\""), saved);
    }
}
