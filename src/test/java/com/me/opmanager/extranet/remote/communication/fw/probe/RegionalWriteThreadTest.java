package com.me.opmanager.extranet.remote.communication.fw.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

class RegionalWriteThreadTest {
    @AfterEach
    void release() {
        CentralOverHttp.release();
    }

    private static final int MODULE = 7001;

    /**
     * Over HTTP: an object sent on the probe (role 2) waits in the session's queue; the
     * write thread (role flag 1 while it posts to the servlets in this JVM) posts it and the
     * central hands it to the listener registered for its module id.
     */
    @Test
    void objectQueuedOnTheProbeIsPostedAndReachesTheCentralListener() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        List<Object> received = new CopyOnWriteArrayList<>();
        SPPNOCHandler.getInstance().deRegister(MODULE);
        SPPNOCHandler.getInstance().registerForNotification(MODULE, CentralOverHttp.recorder(MODULE, received));
        Properties data = new Properties();
        data.setProperty("interface", "eth0 down");

        // A null region sends from the probe into the session's queue; the probe role applies to
        // this call only.
        NmsUtil.setServerRole(2);
        assertTrue(ITOMEEDataTransfer.getInstance().sendData("Add", data, MODULE, null));
        // Set back to central before the write thread starts, since the servlets it posts to
        // answer only then.
        NmsUtil.setServerRole(1);
        RegionalWriteThread thread = new RegionalWriteThread(session, true);
        try {
            CentralOverHttp.await(received);
        } finally {
            // In finally, so a failed wait still stops the thread and removes the central
            // listener.
            CentralOverHttp.stop(session, thread);
            SPPNOCHandler.getInstance().deRegister(MODULE);
        }
        assertEquals(List.of(data), received);
        // stop throws if the thread lives on; this repeats the check for the test's own record.
        assertFalse(thread.isAlive());
    }
}
