package com.me.opmanager.extranet.remote.communication.di.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

/**
 * In halves, one JVM: the probe's requests are captured from its outbound queue and
 * dispatched on the central; what the central queues for the probe (SPPNOCHandler.getStoredData)
 * is handed to the probe's licence listener. The licence stand-in refuses every limit (0) and
 * counts usage from the tables: with one managed device on the central the limit is exceeded.
 */
class NocLicenseListenerTest {
    /** Hands the licence objects the central queued for the probe to the probe's listener. */
    private static void deliverToProbe(String region) {
        // Reads the central's queue under role 1 and hands over under role 2. Only objects with
        // notification type 21 are kept, and the rest are dropped.
        NmsUtil.setServerRole(1);
        DataObject batch;
        Vector<DataObject> forProbe = new Vector<>();
        // Drains until getStoredData returns null, so a later call sees only what was queued after
        // this one.
        while ((batch = SPPNOCHandler.getInstance().getStoredData(region)) != null) {
            for (Object o : (Vector<?>) batch.getObjectData()) {
                if (((DataObject) o).getNotificationType() == 21) {
                    forProbe.add((DataObject) o);
                }
            }
        }
        NmsUtil.setServerRole(2);
        for (DataObject o : forProbe) {
            RegionalLicenseListener.getInstance().setRequest(o);
        }
    }

    @Test
    void countQueryIsAnsweredUsagePushIsStoredAndLimitBroadcastReachesTheProbe() throws Exception {
        TestDatabase.use("probe");
        String region = NOCServerCommAPI.getInstance().getRegionID();
        NocTopoListenerTest.centralWith(region);
        // With every limit 0, as the class comment states, this single managed device puts the
        // central over its device limit.
        TestDatabase.exec("insert into ManagedObject (NAME, TYPE, MANAGED) values ('10.1.1.5', 'Router', 'true')");
        TestDatabase.exec("insert into OpManagerObject (NAME) values ('10.1.1.5')");
        NocLicenseListener.getInstance();
        // Drains whatever is already queued for the region, so deliverToProbe later hands over
        // only the replies to this test.
        while (SPPNOCHandler.getInstance().getStoredData(region) != null) {
        }
        NmsUtil.setServerRole(2);
        // A static flag shared by the whole JVM. It is set back to false at the end of the test.
        SPPRegionalSession.centralStatus = true;
        RegionalLicenseListener probe = RegionalLicenseListener.getInstance();
        NocTopoListenerTest.probeQueue();

        // The count query waits for the central's answer under its request id.
        CompletableFuture<Integer> count = CompletableFuture.supplyAsync(() -> {
            try {
                return probe.getLicenseCount(LicenseQueryUtil.DEVICE_COUNT, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The async query may reach the queue a little after it starts. This polls up to 50 times
        // at 100 ms, about 5 s, until a batch is captured.
        java.util.List<DataObject> query = NocTopoListenerTest.probeQueue();
        for (int i = 0; i < 50 && query.isEmpty(); i++) {
            Thread.sleep(100);
            query = NocTopoListenerTest.probeQueue();
        }
        NocTopoListenerTest.dispatchOnCentral(query, region);
        deliverToProbe(region);
        // 1 is the one ManagedObject inserted above. get waits at most 10 s for the reply to
        // arrive.
        assertEquals(1, count.get(10, TimeUnit.SECONDS));

        // The usage push of every module.
        assertTrue(probe.sendLicenseDataToNOC(9, 1, -1));
        NocTopoListenerTest.dispatchOnCentral(NocTopoListenerTest.probeQueue(), region);
        assertEquals(0, LicenseQueryUtil.getProbeUserCount(region));
        assertEquals(0, LicenseQueryUtil.getProbeRackCount(region));

        // The central finds the limit exceeded and tells the probes; one JVM holds both flags, so the
        // central's is cleared (its device gone) before the probe's is set by the broadcast.
        NmsUtil.setServerRole(1);
        LicenseQueryUtil.updateDeviceAndIntfCount();
        assertTrue(LicenseQueryUtil.isDeviceCountExceed());
        TestDatabase.exec("delete from ManagedObject where NAME = '10.1.1.5'");
        LicenseQueryUtil.updateDeviceAndIntfCount();
        assertFalse(LicenseQueryUtil.isDeviceCountExceed());
        deliverToProbe(region);
        // The flag was false just before, so only the broadcast delivered here can have set it.
        assertTrue(LicenseQueryUtil.isDeviceCountExceed());
        SPPRegionalSession.centralStatus = false;
    }
}
