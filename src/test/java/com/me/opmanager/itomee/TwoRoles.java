package com.me.opmanager.itomee;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

/**
 * Test support for exchanges that cross between the probe and the central in one JVM. Probe to central:
 * the probe half runs in role 2 and captures the batch its session queued; the central half posts
 * it to the central's RegionalListener as the probe's write thread does, with the key the probe got
 * on registration. Central to probe: the batch the central queued for the probe is handed, in role
 * 2, to the probe's session as its read thread does.
 */
public final class TwoRoles {
    /**
     * Holds the key the last central() call was issued; post() sends it, so central() has to run
     * first.
     */
    private static String authKey;

    private TwoRoles() {
    }

    /** A central on an emptied test database, with this JVM's probe (its region ID) registered on it. */
    public static String central() throws Exception {
        // Comes first so the key reset and the registration below act on the freshly emptied
        // database.
        ProbeWire.central();
        // A test that acted as another probe may have left that probe's name: this JVM's probe is the one the shipped details file names.
        Field details = NOCServerCommAPI.class.getDeclaredField("details");
        // The details are reached by reflection, and setAccessible lets them be read whatever
        // their access.
        details.setAccessible(true);
        ((Properties) details.get(NOCServerCommAPI.getInstance())).setProperty("regionID",
            XmlParseUtil.getXmlDocument(new File("home", NOCServerCommAPI.FILE_NAME)).getAttribute("regionID"));
        // The database was emptied, but the central's key cache keeps an earlier test's key for this probe.
        ProbeAuthenticationHandler.getInstance().deleteRegion(region());
        // Registering after the key was dropped makes the central issue a fresh key, which post()
        // then sends.
        authKey = ProbeWire.register(region()).getAttribute("authKey");
        return region();
    }

    /**
     * Read on every call, so it follows the regionID central() wrote back into the details.
     */
    public static String region() {
        return NOCServerCommAPI.getInstance().getRegionID();
    }

    /** The probe half: sends the payload as the probe's code does (ITOMEEDataTransfer.sendData) and answers the batch queued for the central. */
    public static DataObject sendToCentral(String operation, Object payload, int moduleID) throws Exception {
        // Saved so the finally puts back whatever role the caller had, even when a check below
        // throws.
        int role = NmsUtil.getServerRole();
        NmsUtil.setServerRole(2);
        try {
            SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(null, 0);
            // Each call takes one batch off the queue; looping until null empties it, so the batch
            // read below holds only this send.
            while (session.getStoredData() != null) {
                // Left by earlier tests.
            }
            // The probe passes no region; the central half passes the probe's.
            if (!ITOMEEDataTransfer.getInstance().sendData(operation, payload, moduleID, null)) {
                throw new IllegalStateException("the probe did not queue the data");
            }
            DataObject batch = session.getStoredData();
            // More than one object means something else was queued between the drain and the send.
            if (batch == null || ((Vector<?>) batch.getObjectData()).size() != 1) {
                throw new IllegalStateException("the probe queued " + batch);
            }
            return batch;
        } finally {
            NmsUtil.setServerRole(role);
        }
    }

    /** Central to probe, the central half (role 1): sends as the central's code does and answers the batch queued for the probe. */
    public static DataObject sendToProbe(String operation, Object payload, int moduleID) throws Exception {
        // Role 1 stays set on return.
        NmsUtil.setServerRole(1);
        // Drops what was queued earlier for this probe, so the batch returned below holds only
        // this send's objects.
        SPPNOCHandler.getInstance().getStoredData(region());
        if (!ITOMEEDataTransfer.getInstance().sendData(operation, payload, moduleID, region())) {
            throw new IllegalStateException("the central did not queue the data");
        }
        return SPPNOCHandler.getInstance().getStoredData(region());
    }

    /** Central to probe, the probe half: role 2, the batch handed to the probe's listeners as its read thread does. */
    public static boolean publishOnProbe(DataObject batch) {
        // Role 2 stays set on return; the dispatcher test sets role 1 back in its finally.
        NmsUtil.setServerRole(2);
        return SPPRegionalHandler.getInstance().getSession(null, 0).publish(batch);
    }

    /** The next batch the probe's session queued for the central. */
    public static DataObject probeQueued() {
        // Takes the batch off the queue, so the next call answers the following batch or null.
        return SPPRegionalHandler.getInstance().getSession(null, 0).getStoredData();
    }

    /** The listener registered for the type unless one is (a singleton made earlier in the other role or edition registered nowhere here). */
    public static void listen(ListenerRegistration registration, int type, ModuleListener listener) throws Exception {
        // A type already taken keeps its listener, so calling this again registers nothing twice.
        if (!registration.isNotificationTypeExist(type)) {
            registration.registerForNotification(type, listener);
        }
    }

    /** The objects of the module id in a batch (none for null). */
    public static List<DataObject> of(DataObject batch, int type) {
        List<DataObject> found = new ArrayList<>();
        // A null batch gives an empty list; objects keep their order in the batch.
        for (Object o : batch == null ? new Vector<>() : (Vector<?>) batch.getObjectData()) {
            if (((DataObject) o).getNotificationType() == type) {
                found.add((DataObject) o);
            }
        }
        return found;
    }

    /** Waits at most 10 s for the condition (listeners on the probe run on the listener scheduler). */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 200 checks 50 ms apart, about 10 s in all.
        for (int i = 0; i < 200; i++) {
            // The condition runs on every pass, so one with side effects, such as draining a
            // queue, acts each time.
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits at most 10 s for the first column the query finds for the argument to read the expected value. */
    public static boolean awaitValue(String sql, String arg, String expected) throws InterruptedException {
        return await(() -> {
            try {
                return expected.equals(ProbeWire.value(sql, arg));
            } catch (Exception e) {
                // Rethrown unchecked, so a failing query ends the wait at once instead of being
                // retried.
                throw new IllegalStateException(e);
            }
        });
    }

    /** One object as the probe's write thread batches it. */
    public static DataObject batchOf(DataObject dataObject) throws Exception {
        Vector<DataObject> one = new Vector<>();
        one.add(dataObject);
        DataObject batch = DataObjectUtil.getDataObject(one);
        // The same region post() names and the key was issued for.
        batch.setRegionID(region());
        return batch;
    }

    /** The central half: the probe's Post of the batch to RegionalListener; answers the HTTP status. */
    public static int post(DataObject batch) throws Exception {
        // Only the status is returned; the reply body is dropped.
        return ProbeWire.post(ProbeWire.LISTENER, region(), authKey, "Post", batch).status;
    }
}
