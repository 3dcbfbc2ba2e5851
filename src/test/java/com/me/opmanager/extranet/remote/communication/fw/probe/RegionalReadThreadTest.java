package com.me.opmanager.extranet.remote.communication.fw.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

class RegionalReadThreadTest {
    @AfterEach
    void release() {
        CentralOverHttp.release();
    }

    /**
     * Module id used only by this test; deregistered before and after, so no other listener sees
     * it.
     */
    private static final int MODULE = 7002;

    /**
     * Over HTTP: an object sent to the probe on the central (role 1) waits in the probe's
     * queue there; the probe's read thread (role flag 1 while it reads from the servlets in this
     * JVM) fetches it and hands it to the probe listener registered for its module id.
     */
    @Test
    void objectQueuedForTheProbeIsFetchedAndReachesTheProbeListener() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        List<Object> received = new CopyOnWriteArrayList<>();
        NOCServerCommAPI.getInstance().deRegister(MODULE);
        NOCServerCommAPI.getInstance().registerForNotification(MODULE, CentralOverHttp.recorder(MODULE, received));
        Properties data = new Properties();
        data.setProperty("threshold", "90");

        // Sent on the central for the registered region, with the flag left at central by
        // register.
        assertTrue(ITOMEEDataTransfer.getInstance().sendData("Add", data, MODULE, NOCServerCommAPI.getInstance().getRegionID()));
        RegionalReadThread thread = new RegionalReadThread(session, false, true);
        try {
            // Returns after at most 15 s; a timeout shows up as the failing equality below.
            CentralOverHttp.await(received);
        } finally {
            // In finally, so an exception while waiting still stops the read thread and removes
            // the listener.
            CentralOverHttp.stop(session, thread);
            NOCServerCommAPI.getInstance().deRegister(MODULE);
        }
        assertEquals(List.of(data), received);
        assertFalse(thread.isAlive());
    }
}
