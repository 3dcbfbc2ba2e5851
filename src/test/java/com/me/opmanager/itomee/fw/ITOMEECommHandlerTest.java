package com.me.opmanager.itomee.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.adventnet.me.itom.framework.startupmigration.StartUpMigrationStatusHandler;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

class ITOMEECommHandlerTest {
    /**
     * Over HTTP in one JVM: the central's handler registers for 585 (role 1); the probe's
     * handler (role 2) buffers the item, keeps it while the central is down, and sends it on demand
     * to RegionalListener (role 1 during the call) once the central is up; the central hands it to
     * processDataFromSlave (migration status stored) and answers success.
     */
    @Test
    void bufferedItemIsKeptUntilTheCentralAnswersSuccess() throws Exception {
        ITOMEECommHandler probe = centralAndProbe();
        Properties status = new Properties();
        // The store keeps every status it receives, so the nanoTime stamp lets each test count
        // only its own.
        status.setProperty("status", "done-" + System.nanoTime());
        assertTrue(probe.sendData("MIGRATION_STATUS", status));
        StartUpMigrationStatusHandler store = StartUpMigrationStatusHandler.getInstance();

        // With the central down the item is not sent and stays in the buffer.
        SPPRegionalSession.centralStatus = false;
        probe.sendDataToCentralOPMEE();
        assertEquals(0, store.received.stream().filter(status::equals).count());

        SPPRegionalSession.centralStatus = true;
        // Role 1 for the call, because the central side handles the request in this same JVM.
        NmsUtil.setServerRole(1);
        probe.sendDataToCentralOPMEE();
        assertEquals(1, store.received.stream().filter(status::equals).count());
        NmsUtil.setServerRole(2);
        probe.shutDown();
    }

    /**
     * An item the central fails to process (a migration status that is not a Properties) is
     * answered with a failure, so the probe puts it back in its buffer file.
     */
    @Test
    void anItemTheCentralRefusesStaysInTheBuffer() throws Exception {
        ITOMEECommHandler probe = centralAndProbe();
        // A String in place of Properties makes the central's processing fail.
        assertTrue(probe.sendData("MIGRATION_STATUS", "not-a-status"));
        SPPRegionalSession.centralStatus = true;
        NmsUtil.setServerRole(1);
        probe.sendDataToCentralOPMEE();
        NmsUtil.setServerRole(2);
        probe.shutDown();
        // The buffer file is opened again after shutDown to read the item the probe put back.
        Buffer buffer = Buffer.createBuffer(FileHandler.getFilePath("itomeebuffer"), 1, 0);
        Map kept = (Map) buffer.get();
        buffer.close();
        assertEquals("not-a-status", kept.get(ITOMEECommHandler.DATA));
    }

    /** The central's handler registered for 585 (role 1), then the probe's handler with its buffer (role 2). */
    private static ITOMEECommHandler centralAndProbe() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        // Lets go of any earlier instance so that the next getInstance builds the central's
        // handler under role 1.
        ITOMEECommHandler.getInstance().shutDown();
        ITOMEECommHandler central = ITOMEECommHandler.getInstance();
        // Role 2 while the central instance is let go, so its 585 registration stays.
        NmsUtil.setServerRole(2);
        central.shutDown();
        ITOMEECommHandler probe = ITOMEECommHandler.getInstance();
        // The first scheduled run starts at once on an empty buffer.
        Thread.sleep(300);
        return probe;
    }
}
