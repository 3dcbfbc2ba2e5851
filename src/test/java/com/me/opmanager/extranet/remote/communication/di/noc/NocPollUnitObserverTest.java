/*
 * Runs the same add, modify and remove sequence twice, once with BulkPDTransfer_Enable on and once
 * with it off, and checks each step's effect on the central's PolledData row. On the probe, each
 * change is followed by observer.run() and a drain of the outbound queue, so each list holds only
 * what was queued since the step before. The three lists are then dispatched on the central in the
 * same order. A separate test sends the central an update with an unreadable period and checks
 * that the stored row keeps period 300.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalPollUnitObserver;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

/**
 * In halves: polled data added, modified and removed on the probe is flushed by the probe's
 * observer (its scheduler task, run here at once) into the outbound queue; each captured flush is
 * dispatched on the central in turn. The probe numbers its polled data from the start id the central
 * issued it, so the central's own polled data (id 1) stays.
 */
class NocPollUnitObserverTest {
    /**
     * Joins PERIOD and ACTIVE: the add expects "300,false", the modify "900,false", and after the
     * remove no row, so the query returns null.
     */
    private static final String ROW = "select PERIOD || ',' || ACTIVE from PolledData where NAME = ? and AGENT = '10.1.1.5'";
    /**
     * The added row's id must exceed this start, which keeps it apart from the central's own row
     * with id 1.
     */
    private static final long START_ID = 10000000001L;

    @Test
    void bulkFormReachesTheCentralPolledData() throws Exception {
        syncAddModifyRemove(true);
    }

    @Test
    void singleFormReachesTheCentralPolledData() throws Exception {
        syncAddModifyRemove(false);
    }

    private static void syncAddModifyRemove(boolean bulk) throws Exception {
        Properties settings = TestDatabase.use("probe");
        // The flag is set on the Properties that TestDatabase.use returns, and its value picks the
        // bulk or single form of the flush.
        settings.setProperty("BulkPDTransfer_Enable", String.valueOf(bulk));
        String region = NOCServerCommAPI.getInstance().getRegionID();
        NocPollUnitObserver.getInstance();
        // A static observer left from an earlier run is shut down before getInstance is asked for
        // the one this test drives.
        if (RegionalPollUnitObserver.observer != null) {
            RegionalPollUnitObserver.observer.shutDown();
        }
        RegionalPollUnitObserver observer = RegionalPollUnitObserver.getInstance();
        // Drains anything queued before the add, so the first list holds only the add's flush.
        NocTopoListenerTest.probeQueue();
        // What the probe's ID request does with the central's reply.
        NmsUtil.setBatch_StartID(START_ID);
        PolledData pd = new PolledData();
        pd.setName("CPUUtilization");
        pd.setAgent("10.1.1.5");
        pd.setOid(".1.3.6.1.4.1.9.2.1.57.0");
        pd.setPolicyName("CPU");
        pd.setProtocol("SNMP");
        pd.setPeriod(300);
        Collector.pollmgr.addPoll(pd);
        // Runs the observer's scheduler task at once, so the add is flushed without waiting for
        // its schedule.
        observer.run();
        List<DataObject> added = NocTopoListenerTest.probeQueue();
        pd.setPeriod(900);
        Collector.pollmgr.modifyPoll(pd, true);
        observer.run();
        List<DataObject> modified = NocTopoListenerTest.probeQueue();
        Collector.pollmgr.removePoll(pd, true);
        observer.run();
        List<DataObject> removed = NocTopoListenerTest.probeQueue();
        // Shut down after the third flush, once all three lists are captured.
        observer.shutDown();

        NocTopoListenerTest.centralWith(region);
        // The central's own row with id 1 must survive the probe's add, which the "Probe Tester"
        // check below confirms.
        TestDatabase.exec("insert into PolledData (ID, NAME, AGENT, OID) values (1, 'Probe Tester', 'probe1', '2.2.1.16')");
        NocTopoListenerTest.dispatchOnCentral(added, region);
        assertEquals("300,false", ProbeWire.value(ROW, "CPUUtilization"));
        assertTrue(Long.parseLong(ProbeWire.value("select ID from PolledData where NAME = ?", "CPUUtilization")) > START_ID);
        assertEquals("Probe Tester", ProbeWire.value("select NAME from PolledData where ID = ?", "1"));
        NocTopoListenerTest.dispatchOnCentral(modified, region);
        assertEquals("900,false", ProbeWire.value(ROW, "CPUUtilization"));
        NocTopoListenerTest.dispatchOnCentral(removed, region);
        assertNull(ProbeWire.value(ROW, "CPUUtilization"));
    }

    /** A period update the central cannot apply (a period it cannot read) is refused and deletes none of the probe's polled data. */
    @Test
    void failedPeriodUpdateDeletesNoPolledData() throws Exception {
        TestDatabase.use("probe");
        String region = NOCServerCommAPI.getInstance().getRegionID();
        NocPollUnitObserver.getInstance();
        NocTopoListenerTest.centralWith(region);
        // The seeded row has period 300 and WEBNMS set to the region, so it stands for the probe's
        // polled data on the central.
        TestDatabase.exec("insert into PolledData (ID, NAME, AGENT, POLICYNAME, PERIOD, WEBNMS) values (5, 'CPUUtilization', '10.1.1.5', 'CPU', 300, '" + region + "')");
        Properties props = new Properties();
        props.setProperty("pollingObjectName", "CPU");
        // "15m" carries a unit suffix, not a plain number of seconds like the 300 stored in the
        // row.
        props.setProperty("pollingPeriod", "15m");
        props.setProperty("regionID", region);
        props.setProperty("type", "updatePO");
        DataObject dobj = DataObjectUtil.getDataObject(XmlParseUtil.createNodeFromProperties(props, "PollingObject"));
        dobj.setRegionID(region);
        // Role 1 is the role dispatchOnCentral sets for the central.
        NmsUtil.setServerRole(1);
        NocPollUnitObserver.getInstance().setRequest(dobj);
        // A period of 300 shows the row is still there and unchanged; a deleted row would make
        // this value null.
        assertEquals("300", ProbeWire.value("select PERIOD from PolledData where NAME = ?", "CPUUtilization"));
    }
}
