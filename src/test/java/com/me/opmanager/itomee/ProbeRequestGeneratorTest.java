package com.me.opmanager.itomee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.ProbeRequestConstants;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.central.ProbeRequestFilesHandler;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalReportsListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeStatusHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester;

/**
 * Tests the on-demand report requests the central sends to probes and the answers they return.
 */
class ProbeRequestGeneratorTest {
    @AfterEach
    void release() {
        CentralOverHttp.release();
    }

    /** The reports listener registered in the current role (the singleton registers on the side it is made on). */
    private static void reportsListenerIn(int role) {
        NmsUtil.setServerRole(role);
        // Shut down first, so that getInstance creates a new listener in the role just set.
        RegionalReportsListener.getInstance().shutDown();
        RegionalReportsListener.getInstance();
    }

    /**
     * In halves: on the central the probe is registered and its heartbeat found up
     * by the status poll; ProbeRequestGenerator records the request and queues the report request
     * (28) for the probe. In the probe role that batch is handed to the probe's session, the
     * probe's report runner answers and its answer is taken from the probe's queue; back in the
     * central role it is delivered as the probe posts it and reaches ProbeRequestFilesHandler.
     */
    @Test
    void onDemandReportRequestReachesTheProbeAndItsAnswerReachesTheCentral() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        String region = probeUp(session);

        reportsListenerIn(1);
        // Request type 2, which is the leading value of the joined row checked below.
        ProbeRequestGenerator generator = new ProbeRequestGenerator(2, List.of(region));
        long requestId = generator.startRequestGeneration();
        // A positive id means the request was recorded; the down-probe test instead gets
        // ALL_PROBES_DOWN.
        assertTrue(requestId > 0, "request id " + requestId);
        // The expected row joins type, probe id and probe request id, for example
        // "2,10000000001,<probe request id>".
        assertEquals("2," + OpmeeHandler.getInstance().getProbeIDForProbeName(region) + "," + generator.getProbeRequestId(region),
                value("select p.REQUESTTYPE || ',' || p.PROBEID || ',' || p.PROBEREQUESTID from REQUESTTOPROBEMAPPING m join PROBEREQUESTDETAILS p on p.PROBEREQUESTID = m.PROBEREQUESTID join REQUESTTYPEDETAILS t on t.REQUESTID = m.REQUESTID where m.REQUESTID = ? and t.REQUESTTYPE = 28", String.valueOf(requestId)));
        OnDemandReportBuilder report = new OnDemandReportBuilder();
        report.setReportId(7001L);
        // Reading the stored data here leaves only the batch from sendObjectToProbes for the next
        // read.
        SPPNOCHandler.getInstance().getStoredData(region);
        assertTrue(generator.sendObjectToProbes(region, report));
        DataObject toProbe = SPPNOCHandler.getInstance().getStoredData(region);
        assertEquals(1, TwoRoles.of(toProbe, 28).size());

        List<DataObject> answers = new ArrayList<>();
        try {
            // The finally block puts the listener back in role 1 even if the probe half fails.
            reportsListenerIn(2);
            // Drained so that nothing from registration is mistaken for the report answer.
            CentralOverHttp.drain(session);
            assertTrue(TwoRoles.publishOnProbe(toProbe));
            // addAll is true only on the poll that finds type-28 answers, which ends the wait; the
            // size check then requires exactly one.
            assertTrue(TwoRoles.await(() -> answers.addAll(TwoRoles.of(TwoRoles.probeQueued(), 28)) || !answers.isEmpty()));
        } finally {
            reportsListenerIn(1);
        }
        assertEquals(1, answers.size());
        // Cleared so that the count below covers only this delivery.
        ProbeRequestFilesHandler.RECEIVED.clear();
        CentralOverHttp.deliver(answers.get(0));
        assertTrue(TwoRoles.await(() -> !ProbeRequestFilesHandler.RECEIVED.isEmpty()));
        assertEquals(1, ProbeRequestFilesHandler.RECEIVED.size());
        // Report id 7001 set before sending comes back in what the central receives.
        assertEquals(7001L, ((Map<?, ?>) ProbeRequestFilesHandler.RECEIVED.get(0)).get("REPORTID"));
    }

    /** The rule: a probe the status poll found down after its heartbeats stopped is sent no request and gets no request rows. */
    @Test
    void probeWhoseHeartbeatStoppedGetsNoReportRequest() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        String region = probeUp(session);
        long poll = Long.parseLong(value("select POLLINTERVAL from ManagedObject where NAME = ?", region));
        // Three poll intervals without a heartbeat (with 300 s, 900000 ms) is enough for the next
        // poll to mark the probe down.
        SPPNOCHandler.getInstance().getSession(region).setLastUpdateTime(System.currentTimeMillis() - 3 * poll * 1000, false);
        new RegionalServerTester().collectData(new Vector<>(List.of(region)));

        ProbeRequestGenerator generator = new ProbeRequestGenerator(2, List.of(region));
        // With its only probe down, the generator returns ALL_PROBES_DOWN instead of a request id.
        assertEquals(ProbeRequestConstants.ALL_PROBES_DOWN, generator.startRequestGeneration());
        assertEquals(List.of(region), generator.getDownProbes());
        // No request row may exist; the count comes back as the text "0".
        assertEquals("0", value("select count(*) from REQUESTID where REQUESTID > ?", "0"));
        SPPNOCHandler.getInstance().getStoredData(region);
        // Sending to a down probe is refused and queues nothing of type 28.
        assertFalse(generator.sendObjectToProbes(region, new OnDemandReportBuilder()));
        assertTrue(TwoRoles.of(SPPNOCHandler.getInstance().getStoredData(region), 28).isEmpty());
    }

    /** Registers this JVM's probe on the central and has the status poll find it up after a heartbeat; answers its name. */
    private static String probeUp(SPPRegionalSession session) throws Exception {
        assertTrue(CentralOverHttp.register(session));
        String region = TwoRoles.region();
        // Registration writes the probe's failover row on a thread of its own.
        assertTrue(TwoRoles.await(() -> value("select count(*) from FailOverDetails f join ManagedObject m on f.ID = m.MOID where m.NAME = ?", region).equals("1")));
        ProbeStatusHandler.getInstance();
        CentralOverHttp.heartbeat(session);
        new RegionalServerTester().collectData(new Vector<>(List.of(region)));
        // Checks the precondition here, so a later failure is not blamed on the probe being down.
        assertTrue(DistributedNocUtil.getInstance().isProbeUp(region));
        return region;
    }

    private static String value(String sql, String param) {
        try {
            // String.valueOf turns a missing row into "null", so the equals call in the await
            // above never throws on null.
            return String.valueOf(ProbeWire.value(sql, param));
        } catch (Exception e) {
            // Wrapped as unchecked so that the helper can be called inside the await lambdas.
            throw new IllegalStateException(e);
        }
    }
}
