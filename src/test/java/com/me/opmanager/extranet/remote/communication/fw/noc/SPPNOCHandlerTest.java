package com.me.opmanager.extranet.remote.communication.fw.noc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;

class SPPNOCHandlerTest {
    @AfterEach
    void release() {
        CentralOverHttp.release();
    }

    /**
     * Error path: data for a probe the central does not know has no session to wait in,
     * so the send reports it as not sent; for the registered probe it is queued.
     */
    @Test
    void dataForAnUnknownProbeIsReportedNotSent() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        Properties data = new Properties();
        data.setProperty("threshold", "90");

        // The unknown name is tried first; the assertion after it shows that the failed send
        // leaves no session behind for that name.
        assertFalse(ITOMEEDataTransfer.getInstance().sendData("Add", data, 7004, "noSuchProbe"));
        assertNull(SPPNOCHandler.getInstance().getSession("noSuchProbe"));
        // Same data and module id, now for the registered region, so only the region decides the
        // result.
        assertTrue(ITOMEEDataTransfer.getInstance().sendData("Add", data, 7004, NOCServerCommAPI.getInstance().getRegionID()));
    }
}
