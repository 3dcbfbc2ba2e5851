package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.me.opmanager.extranet.remote.communication.di.AbstractTopoNotifier;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Central side of the topology sync (module 1, TOPOLOGY). Applies what the probes send through the
 * base class and addObject, and sends the changes made here to an object that a probe owns (its
 * webNMS names the probe) to that probe. Changes made while applying a probe's request are not
 * sent back.
 */
public class NocTopoListener extends AbstractTopoNotifier {
    private static NocTopoListener handle = null;
    /**
     * Per thread, so only the changes made by the thread applying a probe's request are held back.
     * Changes made by other threads at the same moment still go out.
     */
    private final ThreadLocal<Boolean> applying = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private NocTopoListener() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(DataTransferID.TOPOLOGY, this);
            NmsWrapperUtil.getTopoAPI().addTopoListener(this);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("NocTopoListener :: cannot register for topology data", e);
        }
        NmsWrapperUtil.registerWithTopoAPI(this);
    }

    public static synchronized NocTopoListener getInstance() {
        if (handle == null) {
            handle = new NocTopoListener();
        }
        return handle;
    }

    @Override
    public Properties setRequest(DataObject dataObj) {
        // Set before the base class applies the request, so the topology callbacks it triggers see
        // it in initialCheck.
        applying.set(Boolean.TRUE);
        try {
            return super.setRequest(dataObj);
        } finally {
            // Cleared in finally, so an apply that throws does not leave this thread unable to
            // send changes.
            applying.set(Boolean.FALSE);
        }
    }

    @Override
    public int getModuleID() {
        return DataTransferID.TOPOLOGY;
    }

    /** Probe times are moved to the central's clock by the probe's session time difference. */
    @Override
    public long getStatusChangeTime(ManagedObject mo, String region) {
        // The probe's session difference is added. For example, a probe time of 10,000 with a
        // difference of 2,000 becomes 12,000.
        return mo.getStatusChangeTime() + SPPNOCHandler.getInstance().getTimeDiff(region);
    }

    @Override
    public long getStatusUpdateTime(ManagedObject mo, String region) {
        return mo.getStatusUpdateTime() + SPPNOCHandler.getInstance().getTimeDiff(region);
    }

    /** The probe polls the status of its objects, the central does not. */
    @Override
    public boolean isStatusPollEnabled(boolean previous) {
        // Always false, whatever the previous setting was.
        return false;
    }

    /** Only a change made here to an object of a known probe goes out; region is that probe. */
    @Override
    public boolean initialCheck(String name, Properties serverProp) {
        // A change caused by applying a probe's data is not echoed back to that probe.
        if (applying.get()) {
            return false;
        }
        // The owner comes from the "webnms" property when given; otherwise it is read from the
        // stored object.
        String region = serverProp.getProperty("webnms");
        if (region == null) {
            try {
                ManagedObject mo = NmsWrapperUtil.getTopoAPI().getByName(name);
                region = mo == null ? null : mo.getWebNMS();
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("NocTopoListener :: cannot read " + name, e);
            }
        }
        // Objects with no owner, or whose owner is not a known probe, stay on the central.
        if (region == null || !OpmeeHandler.getInstance().isValidRegion(region)) {
            return false;
        }
        // Marks the change with the owning probe, the only probe it is sent to.
        serverProp.setProperty("region", region);
        return true;
    }

    @Override
    public void sendData(Element elt, String regionName) {
        sendData(elt, regionName, null, null, null);
    }

    @Override
    public void sendData(Element elt, String regionName, String entityID, String type, String requestID) {
        // With no probe to route to, the change is dropped and logged, not queued.
        if (regionName == null) {
            OpManagerLogger.DISTERR.log("NocTopoListener :: no probe to send " + entityID + " to", 2);
            return;
        }
        // The probe is written both into the element and into the object header.
        elt.setAttribute("region", regionName);
        DataObject dobj = DataObjectUtil.getDataObject(elt);
        dobj.setRegionID(regionName);
        ITOMEEDataTransfer.getInstance().setRequestParams(dobj, entityID, type, requestID);
        // A failure to queue is only logged. Nothing here retries it.
        if (!ITOMEEDataTransfer.getInstance().sendData(regionName, dobj, DataTransferID.TOPOLOGY)) {
            OpManagerLogger.DISTERR.log("NocTopoListener :: topology data for " + entityID + " not queued to " + regionName, 2);
        }
    }

    /** The probe's queue keeps the order, so this goes after everything sent before. */
    @Override
    public void sendDataAtLast(Element elt, String regionName) {
        sendData(elt, regionName);
    }

    /** Stores an object that the probe added; it stays owned by that probe. */
    @Override
    public void addObject(ManagedObject mo, String regionName) {
        // The earlier value is kept so that an addObject made during setRequest leaves the flag
        // still set afterwards.
        boolean was = applying.get();
        applying.set(Boolean.TRUE);
        try {
            // An object arriving without an owner becomes owned by the probe that sent it. An
            // owner that is already set is kept.
            if (mo.getWebNMS() == null) {
                mo.setWebNMS(regionName);
            }
            // False means an object of that name already exists. It is logged and left unchanged.
            if (!NmsWrapperUtil.getTopoAPI().addObject(mo)) {
                OpManagerLogger.DISTERR.log("NocTopoListener :: " + mo.getName() + " from " + regionName + " is already present", 3);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("NocTopoListener :: cannot add " + mo.getName() + " from " + regionName, e);
        } finally {
            applying.set(was);
        }
    }

    /** No on-demand topology requests are answered. */
    @Override
    public DataObject getData(DataObject dataObj) {
        // Null means no answer is returned for a TOPOLOGY getData request.
        return null;
    }
}
