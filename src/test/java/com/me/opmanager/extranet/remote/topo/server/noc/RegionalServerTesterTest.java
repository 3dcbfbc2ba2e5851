/*
 * Tests the status poll in RegionalServerTester.collectData against a probe registered over HTTP
 * through CentralOverHttp. Each test first sends a heartbeat and expects STATUS "5" (up). It then
 * moves the session's last update time back by three poll intervals and expects "1" (down). The
 * first test also checks the alarm rows for going down and coming back up. The second test shows
 * that a failing name does not stop the rest of the batch.
 */
package com.me.opmanager.extranet.remote.topo.server.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeStatusHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;

class RegionalServerTesterTest {
    @AfterEach
    void release() {
        // Releases the connection after each test, so the next connect starts afresh.
        CentralOverHttp.release();
    }

    /**
     * Up/down: after heartbeats the poller finds the probe up; when they stop for more than
     * two poll intervals it marks it down and raises the PROBE_DOWN alarm; when they resume it marks
     * it up and clears the alarm.
     */
    @Test
    void probeIsMarkedDownWhenHeartbeatStopsAndUpWhenItResumes() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        ProbeStatusHandler.getInstance();
        String region = NOCServerCommAPI.getInstance().getRegionID();
        Vector<String> probes = new Vector<>();
        probes.add(region);
        RegionalServerTester tester = new RegionalServerTester();

        CentralOverHttp.heartbeat(session);
        tester.collectData(probes);
        // "5" is the up status that the poll writes to the probe's ManagedObject row.
        assertEquals("5", status(region));

        // No heartbeat for three poll intervals.
        long poll = Long.parseLong(ProbeWire.value("select POLLINTERVAL from ManagedObject where NAME = ?", region));
        // For a 300 s poll interval this puts the last update 900 s in the past, beyond the
        // two-interval limit.
        SPPNOCHandler.getInstance().getSession(region).setLastUpdateTime(System.currentTimeMillis() - 3 * poll * 1000, false);
        tester.collectData(probes);
        assertEquals("1", status(region));
        // The down alarm is keyed by the region name, with severity 1, and its event code is
        // PROBE_DOWN_ followed by the region.
        assertEquals("1", ProbeWire.value("select SEVERITY from Alert where ENTITY = ?", region));
        assertNotNull(ProbeWire.value("select ID from Event where ALARMCODE = ?", "PROBE_DOWN_" + region));

        CentralOverHttp.heartbeat(session);
        tester.collectData(probes);
        assertEquals("5", status(region));
        assertNotNull(ProbeWire.value("select ID from Event where ALARMCODE = ?", "PROBE_UP_" + region));
        String severity = ProbeWire.value("select SEVERITY from Alert where ENTITY = ?", region);
        // Clearing may either remove the alert row or set its severity to 5, so both outcomes are
        // accepted.
        assertTrue(severity == null || "5".equals(severity), "alarm cleared: " + severity);
    }

    /** A name in the batch that fails (a probe deleted meanwhile) does not stop the check of the probes after it. */
    @Test
    void aFailingNameDoesNotStopTheRestOfTheBatch() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        String region = NOCServerCommAPI.getInstance().getRegionID();
        RegionalServerTester tester = new RegionalServerTester();
        Vector<String> probes = new Vector<>();
        probes.add(region);
        CentralOverHttp.heartbeat(session);
        tester.collectData(probes);
        assertEquals("5", status(region));

        long poll = Long.parseLong(ProbeWire.value("select POLLINTERVAL from ManagedObject where NAME = ?", region));
        SPPNOCHandler.getInstance().getSession(region).setLastUpdateTime(System.currentTimeMillis() - 3 * poll * 1000, false);
        // The unknown name is put first, so it is checked before the real probe. The probe still
        // turning "1" shows the loop went on after the failure.
        probes.add(0, "deletedProbe");
        tester.collectData(probes);
        assertEquals("1", status(region));
    }

    /**
     * Reads the probe's ManagedObject STATUS column.
     */
    private static String status(String region) throws Exception {
        return ProbeWire.value("select STATUS from ManagedObject where NAME = ?", region);
    }
}
