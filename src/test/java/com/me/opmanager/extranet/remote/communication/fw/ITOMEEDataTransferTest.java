/*
 * Checks that ITOMEEDataTransfer.sendData queues data for a probe, which the probe then collects
 * with a Get to the RegionalListener servlet over HTTP, running on embedded Tomcat through
 * ProbeWire. A batch is handed out only once, and an object marked for encryption travels
 * encrypted but is read back equal to what was sent.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.me.opmanager.extranet.remote.communication.fw.ProbeWire.Reply;

class ITOMEEDataTransferTest {
    /**
     * Starts the servlets once for the class and issues the installation key that register needs.
     */
    @BeforeAll
    static void central() throws Exception {
        ProbeWire.central();
    }

    @Test
    void sentDataIsQueuedForTheProbeAndHandedOutOnItsGet() throws Exception {
        // The auth key from registration is required on every later request from this probe.
        String authKey = ProbeWire.register("probeSend").getAttribute("authKey");
        Properties data = new Properties();
        data.setProperty("threshold", "90");
        // The operation name, the data, the module and the target region; the operation comes back
        // as the Operation user property.
        assertTrue(ITOMEEDataTransfer.getInstance().sendData("Add", data, DataTransferID.CONFIG, "probeSend"));

        Reply reply = ProbeWire.post(ProbeWire.LISTENER, "probeSend", authKey, "Get", null);
        assertEquals(200, reply.status);
        DataObject batch = reply.object();
        assertEquals("probeSend", batch.getRegionID());
        Object sent = null;
        // The reply may hold objects of other modules, so only CONFIG objects are taken.
        for (Object o : (Vector<?>) batch.getObjectData()) {
            DataObject dataObject = (DataObject) o;
            if (dataObject.getNotificationType() == DataTransferID.CONFIG) {
                sent = dataObject.getObjectData();
                assertEquals("Add", dataObject.getUserProperties().getProperty("Operation"));
            }
        }
        assertEquals(data, sent);
        // A second Get finds nothing left, so the queue is drained by the first.
        assertEquals(0, ProbeWire.post(ProbeWire.LISTENER, "probeSend", authKey, "Get", null).body.length);
    }

    @Test
    void anObjectSentWithEncryptionCrossesTheWireEncryptedAndIsReadIntact() throws Exception {
        String authKey = ProbeWire.register("probeSecret").getAttribute("authKey");
        Properties data = new Properties();
        data.setProperty("community", "secret-community-5");
        // The true flag marks the object for encryption.
        assertTrue(ITOMEEDataTransfer.getInstance().sendData("probeSecret", DataObjectUtil.getDataObject(data, true), DataTransferID.CONFIG));

        Reply reply = ProbeWire.post(ProbeWire.LISTENER, "probeSecret", authKey, "Get", null);
        // ISO-8859-1 maps each byte to one character, so a search for the plain text runs over the
        // raw serialized bytes.
        assertFalse(new String(reply.body, StandardCharsets.ISO_8859_1).contains("secret-community-5"));
        Object sent = null;
        for (Object o : (Vector<?>) reply.object().getObjectData()) {
            if (((DataObject) o).getNotificationType() == DataTransferID.CONFIG) {
                sent = ((DataObject) o).getObjectData();
            }
        }
        assertEquals(data, sent);
    }
}
