/*
 * Checks the probe-facing servlets on a central started through ProbeWire. A probe's ID request
 * registers it and returns an auth key; batches posted with that key reach a ModuleListener
 * registered with SPPNOCHandler for the module. Both RegionalListener and FileCollector answer
 * requests with an unknown region, a missing key or a wrong key with 401 or 403, and a Post whose
 * object cannot be read gets 500.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire.Reply;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

class RegionalListenerTest {
    private static final String L = ProbeWire.LISTENER, F = ProbeWire.COLLECTOR;

    @BeforeAll
    static void central() throws Exception {
        // Started once per class; register depends on the installation key issued here.
        ProbeWire.central();
    }

    @Test
    void idRequestRegistersProbeAndItsDataReachesTheListener() throws Exception {
        Element reply = ProbeWire.register("probeReg");
        String authKey = reply.getAttribute("authKey");
        assertFalse(authKey.isEmpty(), "reply carries the auth key: " + reply.getAttribute("message"));
        // Registration writes the probe into ManagedObject, RegionalServerInfo and EEPIKDetails,
        // and the stored key matches the one in the reply.
        assertEquals("probeReg", ProbeWire.value("select NAME from ManagedObject where NAME = ?", "probeReg"));
        assertEquals("probeReg", ProbeWire.value("select NAME from RegionalServerInfo where NAME = ?", "probeReg"));
        assertEquals(authKey, ProbeWire.value("select AUTHKEY from EEPIKDetails where REGIONID = ?", "probeReg"));

        // A thread-safe list, since setRequest may run on a servlet request thread rather than the
        // test's.
        List<Object> received = new CopyOnWriteArrayList<>();
        SPPNOCHandler.getInstance().registerForNotification(DataTransferID.SYSLOG, new ModuleListener() {
            public Properties setRequest(DataObject dataObject) {
                received.add(dataObject.getObjectData());
                return null;
            }

            public int getModuleID() {
                return DataTransferID.SYSLOG;
            }

            public void shutDown() {
            }
        });
        Properties data = new Properties();
        data.setProperty("message", "link down");
        DataObject inner = DataObjectUtil.getDataObject(data);
        inner.setNotificationType(DataTransferID.SYSLOG);
        inner.setRegionID("probeReg");
        // The inner object is wrapped in a Vector batch, the same shape the Get replies carry.
        DataObject batch = DataObjectUtil.getDataObject(new Vector<>(List.of(inner)));
        batch.setRegionID("probeReg");
        batch.setDataPriority(-1);
        assertEquals(200, ProbeWire.post(L, "probeReg", authKey, "Post", batch).status);
        // Checked right after the post returns, so the listener has to have been called by the
        // time the response comes back.
        assertEquals(List.of(data), received);
    }

    @Test
    void servletsAcceptProbeKeysAndRefuseOthers() throws Exception {
        String authKey = ProbeWire.register("probeAuth").getAttribute("authKey");
        assertFalse(authKey.isEmpty());
        assertEquals(200, ProbeWire.post(L, "probeAuth", authKey, "Get", null).status);
        // An unknown region is refused with 401 even with the valid installation key.
        assertEquals(401, ProbeWire.post(L, "probeOther", ProbeWire.installationKey, "Get", null).status);
        // Once a region is registered, the installation key no longer works for it and is refused
        // with 403.
        assertEquals(403, ProbeWire.post(L, "probeAuth", ProbeWire.installationKey, "Get", null).status);
        // A registered region with a wrong key gets 403 even for a fresh ID request.
        assertEquals(403, ProbeWire.post(L, "probeAuth", "wrong", "Post", ProbeWire.idRequest("probeAuth")).status);
        assertEquals(401, ProbeWire.post(L, "probeOther", "wrong", "Post", ProbeWire.idRequest("probeOther")).status);
        assertEquals(401, ProbeWire.post(L, "probeAuth", null, "Get", null).status);

        // FileCollector answers 200 with this text when nothing is waiting for the probe.
        Reply files = ProbeWire.post(F, "probeAuth", authKey, "Get", null);
        assertEquals(200, files.status);
        assertEquals("No files found.", files.text());
        assertEquals(401, ProbeWire.post(F, "probeAuth", "wrong", "Get", null).status);
        assertEquals(401, ProbeWire.post(F, "probeAuth", null, "Get", null).status);
        // None of the refused requests leaves an auth key recorded for the unknown region.
        assertNull(ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion("probeOther"));
    }

    /** A Post whose object cannot be read (here: an empty body) is answered as a failure, so the probe keeps the batch and sends it again. */
    @Test
    void anUnreadablePostIsNotAnsweredAsSuccess() throws Exception {
        String authKey = ProbeWire.register("probeCut").getAttribute("authKey");
        // With a null body post writes no bytes, so the servlet has no object to read.
        assertEquals(500, ProbeWire.post(L, "probeCut", authKey, "Post", null).status);
    }
}
