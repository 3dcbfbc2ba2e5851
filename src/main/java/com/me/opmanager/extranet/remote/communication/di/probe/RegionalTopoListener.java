package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.me.opmanager.extranet.remote.communication.di.AbstractTopoNotifier;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Probe side of the topology sync (module 1, TOPOLOGY). Sends the probe's topology changes to the
 * central, marked with this probe's region (added objects also carry it as webNMS), and applies
 * what the central sends through the base class and addObject. Changes made while applying the
 * central's request are not sent back.
 */
public class RegionalTopoListener extends AbstractTopoNotifier {
    private static RegionalTopoListener handle = null;
    /**
     * Per thread, so only changes made while applying the central's request are held back.
     */
    private final ThreadLocal<Boolean> applying = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private RegionalTopoListener() {
        try {
            NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.TOPOLOGY, this);
            NmsWrapperUtil.getTopoAPI().addTopoListener(this);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("RegionalTopoListener :: cannot register for topology data", e);
        }
        NmsWrapperUtil.registerWithTopoAPI(this);
    }

    public static synchronized RegionalTopoListener getInstance() {
        if (handle == null) {
            handle = new RegionalTopoListener();
        }
        return handle;
    }

    @Override
    public Properties setRequest(DataObject dataObj) {
        // Set before the base class applies the request, so initialCheck refuses the changes it
        // triggers.
        applying.set(Boolean.TRUE);
        try {
            return super.setRequest(dataObj);
        } finally {
            // Cleared in finally, so an apply that throws does not silence later changes on this
            // thread.
            applying.set(Boolean.FALSE);
        }
    }

    @Override
    public int getModuleID() {
        return DataTransferID.TOPOLOGY;
    }

    /** Central times are moved to the probe's clock (the time difference is central minus probe). */
    @Override
    public long getStatusChangeTime(ManagedObject mo, String region) {
        // For example, a central time of 12,000 with a difference of 2,000 becomes 10,000 on the
        // probe.
        return mo.getStatusChangeTime() - NOCServerCommAPI.getInstance().getTimeDiff();
    }

    @Override
    public long getStatusUpdateTime(ManagedObject mo, String region) {
        return mo.getStatusUpdateTime() - NOCServerCommAPI.getInstance().getTimeDiff();
    }

    @Override
    public boolean isStatusPollEnabled(boolean previous) {
        // The probe keeps whatever setting it already had.
        return previous;
    }

    /** Changes go out once the probe has its region; they are marked with it. */
    @Override
    public boolean initialCheck(String name, Properties serverProp) {
        String region = NOCServerCommAPI.getInstance().getRegionID();
        // Before the probe has a region, changes are dropped, not queued for later.
        if (applying.get() || region == null || region.isEmpty()) {
            return false;
        }
        serverProp.setProperty("region", region);
        // webNMS records this probe as the owner of the object on the central.
        serverProp.setProperty("webNMS", region);
        return true;
    }

    @Override
    public void sendData(Element elt, String regionName) {
        sendData(elt, regionName, null, null, null);
    }

    /** Sends to the central; a null region (resync callers) means this probe's own. */
    @Override
    public void sendData(Element elt, String regionName, String entityID, String type, String requestID) {
        // A null region falls back to this probe's own region.
        elt.setAttribute("region", regionName != null ? regionName : NOCServerCommAPI.getInstance().getRegionID());
        DataObject dobj = DataObjectUtil.getDataObject(elt);
        // A failure to queue is only logged and not retried here.
        if (!ITOMEEDataTransfer.getInstance().sendData(dobj, DataTransferID.TOPOLOGY, 1, entityID, type, requestID)) {
            OpManagerLogger.DISTERR.log("RegionalTopoListener :: topology data for " + entityID + " not queued to the central", 2);
        }
    }

    /** The write queue keeps the order, so this goes after everything sent before. */
    @Override
    public void sendDataAtLast(Element elt, String regionName) {
        sendData(elt, regionName);
    }

    /** Stores an object that the central sent. */
    @Override
    public void addObject(ManagedObject mo, String regionName) {
        // The earlier value is restored afterwards, so a call nested in setRequest keeps changes
        // held back until setRequest ends.
        boolean was = applying.get();
        applying.set(Boolean.TRUE);
        try {
            // False means the object already exists. It is logged and left unchanged.
            if (!NmsWrapperUtil.getTopoAPI().addObject(mo)) {
                OpManagerLogger.DISTERR.log("RegionalTopoListener :: " + mo.getName() + " from the central is already present", 3);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("RegionalTopoListener :: cannot add " + mo.getName(), e);
        } finally {
            applying.set(was);
        }
    }

    /** No on-demand topology requests are answered. */
    @Override
    public DataObject getData(DataObject dataObj) {
        return null;
    }
}
