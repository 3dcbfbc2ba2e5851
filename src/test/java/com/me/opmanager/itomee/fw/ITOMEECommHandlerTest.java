package com.me.opmanager.itomee.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.adventnet.me.itom.framework.startupmigration.StartUpMigrationStatusHandler;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;

class ITOMEECommHandlerTest
{
    /**
     * Job 27 over HTTP in one JVM: the central's handler registers for 585 (role 1); the probe's
     * handler (role 2) buffers the item, keeps it while the central is down, and sends it on demand
     * to RegionalListener (role 1 during the call) once the central is up; the central hands it to
     * processDataFromSlave (migration status stored) and answers success.
     */
    @Test
    void bufferedItemIsKeptUntilTheCentralAnswersSuccess() throws Exception
    {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        ITOMEECommHandler.getInstance().shutDown();
        ITOMEECommHandler central = ITOMEECommHandler.getInstance();
        // Role 2 while the central instance is let go, so its 585 registration stays.
        NmsUtil.setServerRole(2);
        central.shutDown();
        ITOMEECommHandler probe = ITOMEECommHandler.getInstance();
        Thread.sleep(300);
        Properties status = new Properties();
        status.setProperty("status", "done-" + System.nanoTime());
        assertTrue(probe.sendData("MIGRATION_STATUS", status));
        StartUpMigrationStatusHandler store = StartUpMigrationStatusHandler.getInstance();

        SPPRegionalSession.centralStatus = false;
        probe.sendDataToCentralOPMEE();
        assertEquals(0, store.received.stream().filter(status::equals).count());

        SPPRegionalSession.centralStatus = true;
        NmsUtil.setServerRole(1);
        probe.sendDataToCentralOPMEE();
        assertEquals(1, store.received.stream().filter(status::equals).count());
        NmsUtil.setServerRole(2);
        probe.shutDown();
    }
}
