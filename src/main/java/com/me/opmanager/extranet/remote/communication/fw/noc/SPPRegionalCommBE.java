package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Element;

/**
 * The central's back end behind the RegionalListener servlet. A probe's Get takes its next stored
 * batch; a probe's Post is either a batch, dispatched in order to the listeners through
 * SPPNOCHandler, or a single request answered at once: the ID request, the connection check, and the
 * patch version (14), download (13) and startup download (18) requests that no listener takes.
 */
public class SPPRegionalCommBE implements SPPRegionalCommAPI {
    private static SPPRegionalCommBE handle = null;

    /**
     * Keyed by region ID. getQueue creates an entry on first use.
     */
    private final ConcurrentHashMap<String, ProbeQueue> probeQueues = new ConcurrentHashMap<>();
    private volatile boolean shutDownCalled = false;

    private static final class ProbeQueue {
        // Fair, so one probe's batches are dispatched one at a time in the order they came.
        final ReentrantLock inbound = new ReentrantLock(true);
        // The batch handed out by the last Get, kept until deleteBuffer says it was written.
        DataObject outbound;
    }

    private SPPRegionalCommBE() {
        // Batches whose dispatch stops on a database failure are kept here for DumpBufferData.
        if (ListenerRegistration.pendingDataBuffer == null) {
            ListenerRegistration.pendingDataBuffer = Buffer.createBuffer(FileHandler.getFilePath("buffer"), 1, 0);
        }
        // Takes the probes' upgrade table fetch requests (629).
        UpgradeTableFetchHandler.getInstance();
    }

    public static SPPRegionalCommAPI getInstance() {
        return getCommBEInstance();
    }

    public static synchronized SPPRegionalCommBE getCommBEInstance() {
        if (handle == null) {
            handle = new SPPRegionalCommBE();
        }
        return handle;
    }

    public void preRegisterProbeQueue(String regionID) {
        if (regionID != null) {
            // putIfAbsent keeps an existing queue, so a repeated registration keeps the held
            // outbound batch and the inbound lock.
            probeQueues.putIfAbsent(regionID, new ProbeQueue());
        }
    }

    /** Forgets a deleted probe's queue and its session, whose buffer folder the delete removed; a new registration opens both again. */
    public void removeProbeQueue(String regionID) {
        if (regionID != null) {
            // Any outbound batch that was not yet confirmed is dropped with the queue.
            probeQueues.remove(regionID);
            SPPNOCHandler.getInstance().removeSession(regionID);
        }
    }

    private ProbeQueue getQueue(String regionID) {
        return probeQueues.computeIfAbsent(regionID, k -> new ProbeQueue());
    }

    /** The probe's next batch; the same one again until deleteBuffer confirms it. Unknown probes are told to reinitialize. */
    @Override
    public DataObject transferDataToReg(String regionId) {
        if (shutDownCalled || regionId == null) {
            return null;
        }
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        // This is checked before any queue is created. A probe without a session gets the module 0
        // notice, which makes RegionalReadThread.handle stop the probe.
        if (handler.getSession(regionId) == null) {
            return reply(handler.sendShutdownResponse(), 0);
        }
        ProbeQueue queue = getQueue(regionId);
        // Concurrent Gets from one probe get the same batch, and getStoredData is called once. A
        // Get whose answer was lost is served the same batch again.
        synchronized (queue) {
            if (queue.outbound == null) {
                queue.outbound = handler.getStoredData(regionId);
            }
            return queue.outbound;
        }
    }

    @Override
    public void deleteBuffer(String regionId) {
        // get rather than getQueue, so a confirmation from an unknown region creates no queue.
        ProbeQueue queue = regionId == null ? null : probeQueues.get(regionId);
        if (queue != null) {
            synchronized (queue) {
                queue.outbound = null;
            }
        }
    }

    @Override
    public DataObject transferDataToNOC(DataObject dataObject, String regionId) {
        return transferDataToNOC(dataObject, regionId, false);
    }

    /**
     * RegionalListener passes in the third argument whether the request was authenticated only by
     * the installation or a temporary key: such a request may carry the ID request and nothing else.
     */
    @Override
    public DataObject transferDataToNOC(DataObject dataObject, String regionId, final boolean registrationOnly) {
        if (dataObject == null || regionId == null || shutDownCalled) {
            return null;
        }
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        int type = dataObject.getNotificationType();
        // Data type 0 carries an object payload and data type 1 an element. Each variable is null
        // for the other type.
        Object payload = dataObject.getDataType() == 0 ? dataObject.getObjectData() : null;
        Element request = dataObject.getDataType() == 1 ? XmlParseUtil.getFirstChild(dataObject.getElementData()) : null;
        if (type == DataTransferID.ID_REQUEST && request != null && !request.getAttribute("notificationType").isEmpty()) {
            // Root/<request notificationType=...> posted without a module id: the ID request (0),
            // the licence download (13) or the connection check (357).
            type = Integer.parseInt(request.getAttribute("notificationType"));
            dataObject.setNotificationType(type);
        }
        // This comes before the registrationOnly check. It is the one request a registration-only
        // key may send.
        if (type == DataTransferID.ID_REQUEST && dataObject.getDataType() == 1) {
            return reply(handler.processRegionIdRequest(dataObject.getElementData(), regionId), 0);
        }
        if (registrationOnly) {
            OpManagerLogger.DISTERR.fail("Rejected module id " + type + " from region " + regionId + " authenticated for registration only", null);
            return null;
        }
        if (handler.getSession(regionId) == null) {
            return reply(handler.sendShutdownResponse(), 0);
        }
        if (request != null && "CheckConnection".equals(request.getTagName())) {
            Element root = XmlParseUtil.createNewDocument().createElement("Root");
            root.getOwnerDocument().appendChild(root);
            Element answer = root.getOwnerDocument().createElement("Element");
            answer.setAttribute("isValidProbe", String.valueOf(handler.isValidProbe(regionId)));
            root.appendChild(answer);
            return reply(DataObjectUtil.getDataObject(root), type);
        }
        // Element data and non-Vector objects are handled as a single object.
        if (!(payload instanceof Vector)) {
            return answer(handler, dataObject, regionId);
        }
        ProbeQueue queue = getQueue(regionId);
        // Held across the whole dispatch, so two batches from one probe never interleave. Each
        // probe has its own lock.
        queue.inbound.lock();
        try {
            // Requests no listener takes are answered here; the answer goes out with the probe's next Get.
            for (Iterator it = ((Vector) payload).iterator(); it.hasNext();) {
                Object obj = it.next();
                if (obj instanceof DataObject && isRequest(handler, (DataObject) obj)) {
                    // Removed from the posted batch so that dispatchInbound never sees these
                    // requests.
                    it.remove();
                    DataObject answer = answerRequest(handler, (DataObject) obj, regionId);
                    if (answer != null) {
                        handler.sendDataToPeer(regionId, answer, ((DataObject) obj).getNotificationType(), true);
                    }
                }
            }
            SPPNOCHandler.DispatchResult result = handler.dispatchInbound(dataObject, regionId);
            if (result == SPPNOCHandler.DispatchResult.DB_DOWN) {
                // dispatchInbound leaves the objects it did not reach in the batch.
                dataObject.setRegionID(regionId);
                dataObject.setDataPriority(-1);
                if (ListenerRegistration.pendingDataBuffer == null || !ListenerRegistration.pendingDataBuffer.add(dataObject)) {
                    OpManagerLogger.DISTERR.fail("Data lost for region " + regionId + " : the database is down and the pending buffer is not available", null);
                }
            } else if (result == SPPNOCHandler.DispatchResult.FAILED) {
                OpManagerLogger.DISTERR.fail("Some data of region " + regionId + " failed in its listeners", null);
            }
        } finally {
            queue.inbound.unlock();
        }
        // A batch never gets a direct answer.
        return null;
    }

    private static boolean isRequest(SPPNOCHandler handler, DataObject dataObject) {
        int type = dataObject.getNotificationType();
        // A listener registered for one of these types takes the request instead.
        return (type == DataTransferID.DOWNLOAD_REQUEST || type == DataTransferID.PATCH_VERSION || type == DataTransferID.DOWNLOAD_AT_STARTUP) && !handler.isNotificationTypeExist(type);
    }

    /** A single object: a request is answered, anything else goes to its listener at once. */
    private DataObject answer(SPPNOCHandler handler, DataObject dataObject, String regionId) {
        int type = dataObject.getNotificationType();
        if (isRequest(handler, dataObject)) {
            return reply(answerRequest(handler, dataObject, regionId), type);
        }
        if (!handler.isNotificationTypeExist(type)) {
            OpManagerLogger.DISTERR.fail("No listener registered on the Central Server for module id " + type + " from region " + regionId, null);
            return null;
        }
        try {
            Vector single = new Vector(1);
            single.add(dataObject);
            DataObject batch = DataObjectUtil.getDataObject(single);
            // The acknowledgement is sent only on SUCCESS. Any other result or an exception gives
            // no answer.
            if (handler.dispatchInbound(batch, regionId) == SPPNOCHandler.DispatchResult.SUCCESS) {
                Properties ack = new Properties();
                ack.setProperty("COMMON_STATUS", "Success");
                return reply(DataObjectUtil.getDataObject(ack), type);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error while processing the on-demand data of region " + regionId, e);
        }
        return null;
    }

    private DataObject answerRequest(SPPNOCHandler handler, DataObject dataObject, String regionId) {
        int type = dataObject.getNotificationType();
        if (type == DataTransferID.DOWNLOAD_AT_STARTUP) {
            return StartUpDownloadHandler.getInstance().constructDO(regionId);
        }
        // Patch version and download requests need element data. An object payload gets no answer.
        Element root = dataObject.getDataType() == 1 ? dataObject.getElementData() : null;
        if (root == null) {
            return null;
        }
        if (type == DataTransferID.PATCH_VERSION) {
            return handler.processPatchVersionRequest(root);
        }
        // DOWNLOAD_REQUEST: a named file download, or the central's licence for the probe.
        Element request = XmlParseUtil.getFirstChild(root);
        if (request != null && !request.getAttribute("fileName").isEmpty()) {
            return NocDownloadHandler.getInstance().processDownloadRequest(request);
        }
        return LicenseQueryUtil.getInstance().getLicenseDOForProbe(regionId, "AdventNetLicense.xml");
    }

    /** A single answer goes back with its module id and priority 0, so the probe hands it over on its own. */
    private static DataObject reply(DataObject answer, int type) {
        if (answer != null) {
            answer.setNotificationType(type);
            answer.setDataPriority(0);
        }
        return answer;
    }

    /** DumpBufferData has replayed and deleted the pending files: the pending buffer counts its files again. */
    public void setRetryDumpFinished() {
        if (ListenerRegistration.pendingDataBuffer != null) {
            ListenerRegistration.pendingDataBuffer.resetFileCounts();
        }
        OpManagerLogger.DISTOUT.log("Replay of the pending data finished", 1);
    }

    public boolean shutDownCalled() {
        return shutDownCalled;
    }

    /** Stops taking data, then shuts the sessions and listeners of SPPNOCHandler down. */
    @Override
    public void shutDown() {
        // Set first, so Gets and Posts that arrive during the handler's shutdown return null.
        shutDownCalled = true;
        SPPNOCHandler.getInstance().shutDown();
        ListenerRegistration.pendingDataBuffer = null;
        probeQueues.clear();
        synchronized (SPPRegionalCommBE.class) {
            // The next getCommBEInstance builds a fresh instance, and that instance creates a new
            // pending buffer because the old one was cleared above.
            handle = null;
        }
    }
}
