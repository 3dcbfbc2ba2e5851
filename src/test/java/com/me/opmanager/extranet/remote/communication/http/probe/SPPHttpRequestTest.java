package com.me.opmanager.extranet.remote.communication.http.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.InstanceSettings;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.remotecollector.server.deploy.RCDeployerConstants;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.RegionalWriteThread;
import com.me.opmanager.extranet.utils.server.FileHandler;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;

class SPPHttpRequestTest {
    @AfterEach
    void release() {
        CentralOverHttp.release();
    }

    /**
     * Module id used only by this class; each test deregisters it in finally.
     */
    private static final int ON_DEMAND = 7003;

    /**
     * Over HTTP (role flag 1 during the call): sendOnDemandData posts the object at priority
     * 0; the central hands it to its listener at once and answers in the same exchange.
     */
    @Test
    void onDemandDataGetsTheCentralsSynchronousAnswer() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        List<Object> received = new CopyOnWriteArrayList<>();
        SPPNOCHandler.getInstance().deRegister(ON_DEMAND);
        SPPNOCHandler.getInstance().registerForNotification(ON_DEMAND, CentralOverHttp.recorder(ON_DEMAND, received));
        Properties data = new Properties();
        data.setProperty("status", "migrated");
        try {
            // Priority 0 makes this a single exchange: the answer returns from this call, with no
            // read thread running.
            DataObject answer = ITOMEEDataTransfer.getInstance().sendOnDemandData(DataObjectUtil.getDataObject(data), ON_DEMAND, "admin", "Probe", "Update");
            assertNotNull(answer);
            // Success in COMMON_STATUS is the central's answer carried back in the same exchange.
            assertEquals("Success", ((Properties) answer.getObjectData()).getProperty("COMMON_STATUS"));
            // The answer keeps the module id of the request.
            assertEquals(ON_DEMAND, answer.getNotificationType());
        } finally {
            SPPNOCHandler.getInstance().deRegister(ON_DEMAND);
        }
        // The central's listener got the data exactly once, during the call.
        assertEquals(List.of(data), received);
    }

    /**
     * Error path: when the central's listener reports a failure (a FailureReason instead
     * of the ACK), the exchange carries no answer, so the caller keeps its data to send again.
     */
    @Test
    void onDemandDataThatTheCentralFailsToProcessGetsNoAnswer() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        SPPNOCHandler.getInstance().deRegister(ON_DEMAND);
        SPPNOCHandler.getInstance().registerForNotification(ON_DEMAND, new com.me.opmanager.extranet.remote.communication.fw.ModuleListener() {
            public Properties setRequest(DataObject dataObject) {
                // A reason string makes this a failure reply instead of the ACK.
                return com.me.opmanager.itomee.fw.EEFrameworkUtil.sendACKResponse("table locked");
            }

            public int getModuleID() {
                return ON_DEMAND;
            }

            public void shutDown() {
            }
        });
        try {
            // A null answer is what tells the caller to keep its data and send it again.
            assertNull(ITOMEEDataTransfer.getInstance().sendOnDemandData(DataObjectUtil.getDataObject(new Properties()), ON_DEMAND, "admin", "Probe", "Update"));
        } finally {
            SPPNOCHandler.getInstance().deRegister(ON_DEMAND);
        }
    }

    /**
     * Probe to central over HTTP: sendFilesFromRegion (role 2) zips the file with its
     * File.properties into files/noc and queues it; the write thread (role flag 1) uploads it to
     * FileCollector, and NOCMonitorsDataHandler hands it on to the probe named in it: stored under
     * filedata/<region> and queued on that probe's session. The central accepts only the uploader's
     * own region there, so the file is addressed to the sending probe.
     */
    @Test
    void fileSentFromTheProbeArrivesThroughFileCollector() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        NOCMonitorsDataHandler archives = NOCMonitorsDataHandler.getInstance();
        // Waits up to 10 s while a startup archive is still being processed, before this test's
        // file arrives.
        for (int i = 0; i < 100 && archives.processingStartupArchive; i++) {
            Thread.sleep(100);
        }
        // A folder, as device migration sends its model folders: it travels zipped as model7.zip.
        File model = new File(InstanceSettings.home(), "model7");
        model.mkdirs();
        Files.write(new File(model, "weights.txt").toPath(), "weights".getBytes(StandardCharsets.UTF_8));

        NmsUtil.setServerRole(2);
        String region = com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI.getInstance().getRegionID();
        // Addressed to the sending probe's own region, the only one the central accepts from this
        // uploader; notification type 1 must come back in File.properties.
        assertTrue(ITOMEEDataTransfer.getInstance().sendFilesFromRegion(model.getPath(), new Properties(), 1, region));
        NmsUtil.setServerRole(1);
        RegionalWriteThread thread = new RegionalWriteThread(session, true);
        // Where the central stores a file relayed to the region.
        File relayed = new File(FileHandler.getFilePath("filedata" + File.separator + region + File.separator + "model7.zip"));
        String queued = null;
        try {
            // Polls the region's file queue for up to 15 s; each call takes a name off the queue.
            for (int i = 0; i < 150 && queued == null; i++) {
                Thread.sleep(100);
                queued = SPPNOCHandler.getInstance().getSession(region).getNextFileFromQueue();
            }
        } finally {
            CentralOverHttp.stop(session, thread);
        }
        assertEquals("model7.zip", queued, "queued for the region");
        assertTrue(relayed.exists(), "relayed to the region's folder");
        try (ZipFile zip = new ZipFile(relayed)) {
            // The relayed archive holds the zipped folder as an entry, beside File.properties.
            assertNotNull(zip.getEntry("model7.zip"));
            Properties props = new Properties();
            props.load(zip.getInputStream(zip.getEntry("File.properties")));
            assertEquals(region, props.getProperty("regionID"));
            assertEquals("1", props.getProperty("notificationType"));
        }
    }

    /**
     * Central to probe over HTTP: sendFileToRegion (role 1) zips a certificate pack for
     * the probe and queues it; readFiles (role flag 1) fetches it into files/region and hands it
     * to RegionalFileDataHandler, whose poller-upgrade handler stores the pack as cert.zip.
     */
    @Test
    void fileQueuedForTheProbeIsFetchedAndHandedToRegionalFileDataHandler() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        File keystore = new File(InstanceSettings.home(), "manageengine.keystore");
        Files.write(keystore.toPath(), "keys".getBytes(StandardCharsets.UTF_8));
        File cert = new File(RCDeployerConstants.RC_CERT_FOLDER, "cert.zip");
        // Deleted first, so its appearance proves this run delivered the pack.
        cert.delete();
        Properties props = new Properties();
        props.setProperty("filetype", "certificate");

        ITOMEEDataTransfer.getInstance().sendFileToRegion(List.of(keystore.getPath()), props, "certpack", 2,
                com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI.getInstance().getRegionID(), false);
        // readFiles is called directly, with no read thread; the flag is still central from
        // register.
        session.commImpl.readFiles();
        // Up to 100 × 100 ms = 10 s for the handler to write the pack.
        for (int i = 0; i < 100 && !cert.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(cert.exists(), "the pack reached the poller-upgrade handler");
        try (ZipFile zip = new ZipFile(cert)) {
            // The keystore's content must reach the stored pack unchanged.
            assertEquals("keys", new String(zip.getInputStream(zip.getEntry("manageengine.keystore")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
