package com.me.opmanager.extranet.remote.communication.di.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PolledData;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalPollUnitObserver;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;

/**
 * Job 21 in halves: polled data added, modified and removed on the probe is flushed by the probe's
 * observer (its scheduler task, run here at once) into the outbound queue; each captured flush is
 * dispatched on the central in turn.
 */
class NocPollUnitObserverTest
{
    private static final String ROW = "select PERIOD || ',' || ACTIVE from PolledData where NAME = ? and AGENT = '10.1.1.5'";

    @Test
    void bulkFormReachesTheCentralPolledData() throws Exception
    {
        syncAddModifyRemove(true);
    }

    @Test
    void singleFormReachesTheCentralPolledData() throws Exception
    {
        syncAddModifyRemove(false);
    }

    private static void syncAddModifyRemove(boolean bulk) throws Exception
    {
        Properties settings = TestDatabase.use("probe");
        settings.setProperty("BulkPDTransfer_Enable", String.valueOf(bulk));
        String region = NOCServerCommAPI.getInstance().getRegionID();
        NocPollUnitObserver.getInstance();
        if (RegionalPollUnitObserver.observer != null)
        {
            RegionalPollUnitObserver.observer.shutDown();
        }
        RegionalPollUnitObserver observer = RegionalPollUnitObserver.getInstance();
        NocTopoListenerTest.probeQueue();
        PolledData pd = new PolledData();
        pd.setName("CPUUtilization");
        pd.setAgent("10.1.1.5");
        pd.setOid(".1.3.6.1.4.1.9.2.1.57.0");
        pd.setPolicyName("CPU");
        pd.setProtocol("SNMP");
        pd.setPeriod(300);
        Collector.pollmgr.addPoll(pd);
        observer.run();
        List<DataObject> added = NocTopoListenerTest.probeQueue();
        pd.setPeriod(900);
        Collector.pollmgr.modifyPoll(pd, true);
        observer.run();
        List<DataObject> modified = NocTopoListenerTest.probeQueue();
        Collector.pollmgr.removePoll(pd, true);
        observer.run();
        List<DataObject> removed = NocTopoListenerTest.probeQueue();
        observer.shutDown();

        NocTopoListenerTest.centralWith(region);
        NocTopoListenerTest.dispatchOnCentral(added, region);
        assertEquals("300,false", ProbeWire.value(ROW, "CPUUtilization"));
        NocTopoListenerTest.dispatchOnCentral(modified, region);
        assertEquals("900,false", ProbeWire.value(ROW, "CPUUtilization"));
        NocTopoListenerTest.dispatchOnCentral(removed, region);
        assertNull(ProbeWire.value(ROW, "CPUUtilization"));
    }
}
