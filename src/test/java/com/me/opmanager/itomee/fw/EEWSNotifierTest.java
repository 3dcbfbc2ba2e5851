package com.me.opmanager.itomee.fw;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;

class EEWSNotifierTest {
    /**
     * Over HTTP in one JVM (role 1 during the call, as CentralOverHttp sets it): with the web
     * socket down, the probe's message is posted with method wsData to RegionalListener, which hands
     * it to sendClientData and the central pushes it to the module's sessions. A message for a
     * session the central never asked for is dropped; one registered through the API it called
     * goes through.
     */
    @Test
    void messageReachesTheCentralsSessionsThroughRegionalListener() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        EEWSNotifier notifier = EEWSNotifier.getInstance();
        // PNSProvider.SENT keeps every message from the run, so the stamp makes each message here
        // unique.
        String stamp = String.valueOf(System.nanoTime());

        notifier.sendData("{\"discovered\":\"" + stamp + "\"}", "networkDiscovery", null);
        assertTrue(PNSProvider.SENT.contains("{\"discovered\":\"" + stamp + "\"}"));

        // The central never asked for this session, so the message is dropped.
        notifier.sendData("{\"unasked\":\"" + stamp + "\"}", "networkDiscovery", "session-" + stamp);
        assertFalse(PNSProvider.SENT.contains("{\"unasked\":\"" + stamp + "\"}"));

        // Registering the session through the API path lets the next message for that session
        // through.
        EEWSNotifier.addCentralSessionIDBasedOnAPI("/api/json/discovery/addDeviceDiscoveryProfile", "session-" + stamp);
        notifier.sendData("{\"asked\":\"" + stamp + "\"}", "networkDiscovery", "session-" + stamp);
        assertTrue(PNSProvider.SENT.contains("{\"asked\":\"" + stamp + "\"}"));
    }
}
