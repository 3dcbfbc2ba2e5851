/*
 * Tests PatchVersionResponseListener against a central reached over HTTP through CentralOverHttp.
 * Each test wraps a real listener in a ModuleListener registered for its module id, so every
 * answer the probe receives is recorded and passed on. The first test gets the answer from a
 * direct validatePatchVersion call, then replays it after raising the probe's build. The second
 * test gets the central's re-request through a RegionalReadThread. The tests share JVM-wide state
 * (the role flag, SHUTDOWN, PRODUCT_VERSION_RESPONSE, About.properties and the module
 * registration), which restore resets after each test.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.InstanceSettings;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

class PatchVersionResponseListenerTest {
    /**
     * The probe's build number is read from this file; the first test writes build 2 here to make
     * the probe newer than the central.
     */
    private static Path about() {
        return Paths.get(InstanceSettings.home(), "conf", "About.properties");
    }

    /**
     * Order matters: release sets role 1 while it removes the session. The build is written back
     * to 1 and SHUTDOWN cleared, since the first test leaves both changed. The wrapper listener is
     * deregistered so no later test routes this module id to a finished test's listener.
     */
    @AfterEach
    void restore() throws Exception {
        CentralOverHttp.release();
        Files.write(about(), "BUILD_NUMBER 1\n".getBytes(StandardCharsets.UTF_8));
        SPPRegionalSession.SHUTDOWN = false;
        NOCServerCommAPI.getInstance().deRegister(PatchVersionResponseListener.ModuleID);
        NmsUtil.setServerRole(1);
    }

    /**
     * The probe's patch version request goes over HTTP to the central (role flag 1 during
     * the call), whose answer for the same build is taken by PatchVersionResponseListener without
     * a shutdown. Then the probe is upgraded past the central (build 2): the same answer makes the
     * listener record both builds and shut the probe down.
     */
    @Test
    void matchingBuildIsAcceptedAndNewerProbeBuildShutsTheProbeDown() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        PatchVersionResponseListener listener = new PatchVersionResponseListener();
        AtomicReference<DataObject> answer = new AtomicReference<>();
        // Drops any listener left for this module id so the wrapper below is the one that
        // receives.
        NOCServerCommAPI.getInstance().deRegister(PatchVersionResponseListener.ModuleID);
        // Passes each answer to the real listener and keeps the object, so the same answer can be
        // replayed later under another build.
        NOCServerCommAPI.getInstance().registerForNotification(PatchVersionResponseListener.ModuleID, new ModuleListener() {
            public Properties setRequest(DataObject dataObject) {
                Properties ack = listener.setRequest(dataObject);
                answer.set(dataObject);
                return ack;
            }

            public int getModuleID() {
                return PatchVersionResponseListener.ModuleID;
            }

            public void shutDown() {
            }
        });
        // Cleared first, so the later assertTrue shows this answer set it.
        SPPRegionalSession.PRODUCT_VERSION_RESPONSE = false;
        // Deleted so that both its absence after the matching answer and its contents after the
        // mismatch come from this test alone.
        File buildFile = new File(FileConstants.EE_BUILDNO_PROPERTIES);
        buildFile.delete();

        session.validatePatchVersion();
        // Polls at most 50 × 100 ms, about 5 seconds, for the asynchronous answer.
        for (int i = 0; i < 50 && answer.get() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(answer.get(), "the central answered the patch version request");
        assertEquals("SUCCESS", XmlParseUtil.getFirstChild(answer.get().getElementData()).getAttribute("response"));
        assertTrue(SPPRegionalSession.PRODUCT_VERSION_RESPONSE);
        assertFalse(SPPRegionalSession.SHUTDOWN);
        assertFalse(buildFile.exists());

        // Same answer, now with probe build 2 against the central's 1 and role 2: the listener
        // sets SHUTDOWN and writes both build numbers to the build file.
        Files.write(about(), "BUILD_NUMBER 2\n".getBytes(StandardCharsets.UTF_8));
        NmsUtil.setServerRole(2);
        listener.setRequest(answer.get());
        assertTrue(SPPRegionalSession.SHUTDOWN);
        assertEquals("CENTRAL_BUILD_NO=1\nPROBE_BUILD_NO=2", new String(Files.readAllBytes(buildFile.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The central's re-request: a new session on the central first queues "Send
     * PatchVersion Request" for the probe; the read thread (role flag 1 while it reads) hands it
     * to PatchVersionResponseListener, which sends the patch version request again and takes the
     * central's answer.
     */
    @Test
    void centralsRequestForThePatchVersionIsAnsweredByANewValidation() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        PatchVersionResponseListener listener = new PatchVersionResponseListener();
        // Thread-safe list, because the read thread appends while the test thread checks its size.
        java.util.List<String> responses = new java.util.concurrent.CopyOnWriteArrayList<>();
        NOCServerCommAPI.getInstance().deRegister(PatchVersionResponseListener.ModuleID);
        NOCServerCommAPI.getInstance().registerForNotification(PatchVersionResponseListener.ModuleID, new ModuleListener() {
            public Properties setRequest(DataObject dataObject) {
                responses.add(XmlParseUtil.getFirstChild(dataObject.getElementData()).getAttribute("response"));
                return listener.setRequest(dataObject);
            }

            public int getModuleID() {
                return PatchVersionResponseListener.ModuleID;
            }

            public void shutDown() {
            }
        });
        SPPRegionalSession.PRODUCT_VERSION_RESPONSE = false;

        // Stopped in the finally block even when the wait times out, so no read thread outlives
        // the test.
        RegionalReadThread thread = new RegionalReadThread(session, false, true);
        try {
            // Waits up to 150 × 100 ms for two entries: the central's request and the answer to
            // the new validation.
            for (int i = 0; i < 150 && responses.size() < 2; i++) {
                Thread.sleep(100);
            }
        } finally {
            CentralOverHttp.stop(session, thread);
        }
        // The order is asserted as well: the request must arrive before the SUCCESS answer it
        // triggers.
        assertEquals(java.util.List.of("Send PatchVersion Request", "SUCCESS"), responses);
        assertTrue(SPPRegionalSession.PRODUCT_VERSION_RESPONSE);
        assertFalse(SPPRegionalSession.SHUTDOWN);
    }
}
