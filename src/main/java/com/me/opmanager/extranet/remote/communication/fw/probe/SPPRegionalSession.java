package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectBuffer;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.w3c.dom.Element;

/**
 * The probe's session with the central, twin of SPPNOCSession: data for the central waits in a
 * disk-backed buffer under communication/<regionID>, files of files/noc in a queue, until the
 * write thread sends them; data read from the central goes to the listeners on NOCServerCommAPI.
 * The static flags describe the link for the whole probe.
 */
public class SPPRegionalSession {
    /**
     * Static, so every session and thread of the probe sees the same link state.
     */
    public static volatile boolean centralStatus = false;
    public static volatile boolean isUpgradeFailed = false;
    public static volatile boolean haltCommunication = false;
    public static volatile boolean SHUTDOWN = false;
    public static volatile boolean ID_REQUEST_STATUS = false;
    public static volatile boolean ID_REQUEST_OVER = false;
    public static volatile boolean PRODUCT_VERSION_RESPONSE = false;
    public static volatile boolean probeStarted = false;

    /**
     * Entries are never removed, so the map holds one lock for each distinct file name ever used.
     */
    private static final ConcurrentHashMap<String, Object> NOC_FILE_LOCKS = new ConcurrentHashMap<>();

    public volatile SPPRegionalCommIfc commImpl = null;
    public boolean warmStart = false;
    public boolean twoway = false;
    public volatile boolean communicationStatus = false;
    public final Object commLock = new Object();
    public final Object readLock = new Object();
    public volatile RegionalWriteThread writeThread = null;
    public volatile RegionalReadThread readThread = null;

    private final Object lockObject = new Object();
    private final DataObjectBuffer buffer;
    private final ConcurrentLinkedQueue<String> nocFileQueue = new ConcurrentLinkedQueue<>();
    private SPPRegionalCommHandler commHandler = null;
    private boolean started = false;

    public SPPRegionalSession() {
        // A missing, unparsable, zero or negative MaxBufferSize gives 25.
        int maxCacheValue = -1;
        try {
            maxCacheValue = Integer.parseInt(SPPCommParser.getInstance().getCommunicationProperty("MaxBufferSize"));
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("Unable to read MaxBufferSize. Taking the Default value 25", ex);
        }
        if (maxCacheValue <= 0) {
            maxCacheValue = 25;
        }
        // The region ID is read once here, so the buffer stays in this directory for the session's
        // life.
        String dir = FileHandler.getFilePath("communication" + File.separator + NOCServerCommAPI.getInstance().getRegionID());
        new File(dir).mkdirs();
        buffer = new DataObjectBuffer(dir, maxCacheValue);
    }

    /** One lock per NOC file name, held while the file is written and queued or uploaded. */
    public static Object getNocFileLock(String fileName) {
        // computeIfAbsent makes one lock per name, so two threads with the same name always get
        // the same object.
        return NOC_FILE_LOCKS.computeIfAbsent(fileName, k -> new Object());
    }

    /** Queues the object for the write thread; false when it could not be stored. */
    public boolean sendDataToPeer(DataObject dataObject) {
        try {
            // Stored before the notify, so a woken write thread finds the data.
            buffer.add(dataObject);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to queue data for the Central Server, module id " + dataObject.getNotificationType(), e);
            return false;
        }
        synchronized (lockObject) {
            lockObject.notifyAll();
        }
        return true;
    }

    /** The next stored batch as one DataObject (priority -1), or null when nothing waits. */
    public DataObject getStoredData() {
        // transferData runs before getNextBatch is asked for a batch.
        buffer.transferData();
        Vector batch = buffer.getNextBatch();
        if (batch == null || batch.isEmpty()) {
            return null;
        }
        try {
            DataObject dataObject = DataObjectUtil.getDataObject(batch);
            dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
            // Priority -1 marks a batch taken from the buffer.
            dataObject.setDataPriority(-1);
            return dataObject;
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to build the batch for the Central Server", e);
        }
        return null;
    }

    /** Waits at most 60 seconds for new data. */
    public void waitForData() {
        synchronized (lockObject) {
            try {
                // Returns on a notify or after 60000 ms (60 s) without saying which, so callers
                // check for work again. An interrupt is logged and not passed on.
                lockObject.wait(60000L);
            } catch (InterruptedException ex) {
                OpManagerLogger.DISTOUT.log("Wait for data for the Central Server interrupted", 3);
            }
        }
    }

    public void addFileToQueue(String fileName) {
        // Null and empty names are dropped without a notify.
        if (fileName != null && !fileName.isEmpty()) {
            nocFileQueue.add(fileName);
            synchronized (lockObject) {
                lockObject.notifyAll();
            }
        }
    }

    /** The next NOC file name to upload; null when none waits. */
    public String getNextFileFromQueue() {
        return nocFileQueue.poll();
    }

    /**
     * Hands data read from the central to the listeners registered on NOCServerCommAPI: a batch
     * and an on-demand object (priority 0) as they are, any other single object as a batch of one.
     */
    public boolean publish(DataObject dataObject) {
        if (dataObject == null) {
            return false;
        }
        // Priority 0 and a data type 0 object holding a Vector pass as they are. Any other object
        // is wrapped, e.g. one object of priority 5 becomes a batch of one with priority 5.
        if (dataObject.getDataPriority() != 0 && !(dataObject.getDataType() == 0 && dataObject.getObjectData() instanceof Vector)) {
            try {
                Vector single = new Vector(1);
                // The region ID goes on the inner object first; the batch copies it.
                dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
                single.add(dataObject);
                DataObject batch = DataObjectUtil.getDataObject(single);
                batch.setRegionID(dataObject.getRegionID());
                batch.setDataPriority(dataObject.getDataPriority());
                dataObject = batch;
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Unable to hand over the data of module id " + dataObject.getNotificationType(), e);
                return false;
            }
        }
        return NOCServerCommAPI.getInstance().publish(dataObject);
    }

    /**
     * Starts the link once: the listener for the central's patch-version messages (14) is
     * registered, the channel is opened with the InitImpl opener and RegionalHandShakeHandler runs
     * the ID request and starts the write and read threads. When the central cannot be reached the
     * threads start anyway and wait while SPPRegionalCommHandler reopens the channel.
     */
    public synchronized void start() {
        // A second call does nothing, even when the first did not get the channel open.
        if (started) {
            return;
        }
        started = true;
        twoway = true;
        // A stored probe ID above 0 means the probe registered before.
        warmStart = NOCServerCommAPI.getInstance().getProbeID() > 0;
        commHandler = new SPPRegionalCommHandler(this);
        try {
            // Registered before the channel opens so the central's answer to a patch version
            // request has a listener.
            NOCServerCommAPI.getInstance().registerForNotification(PatchVersionResponseListener.ModuleID, new PatchVersionResponseListener());
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to register for the patch version response", e);
        }
        try {
            // A null opener fails in the next lines; the catch logs it, and communicationStatus
            // stays false.
            SPPCommInitIfc commInit = SPPRegionalHandler.getInstance().getCommInitIfc();
            Properties props = SPPCommParser.getInstance().getCommunicationProps();
            props.put("skipItomHNV", false);
            SPPRegionalCommIfc impl = commInit.open(props);
            impl.initialize(props);
            commImpl = impl;
            centralStatus = true;
            communicationStatus = true;
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to open the communication with the Central Server", e);
        }
        RegionalHandShakeHandler handShake = new RegionalHandShakeHandler(this, twoway);
        // Only when the channel did not open does start wait for the handshake, then make the
        // threads and ask SPPRegionalCommHandler to reopen. With an open channel it returns
        // without waiting.
        if (!communicationStatus) {
            try {
                handShake.join();
            } catch (InterruptedException e) {
                OpManagerLogger.DISTOUT.log("Wait for the handshake with the Central Server interrupted", 3);
            }
            writeThread = new RegionalWriteThread(this, twoway);
            readThread = new RegionalReadThread(this, false, twoway);
            commHandler.generalFailure();
        }
    }

    /**
     * Sends the ID request (Root: regionID, warmStart, isInstallation; Element: this probe's
     * details) and stores the reply: issued auth key, moID, site, start id, the central's time zone
     * and time difference, and the enterprise settings (stored as this probe's own). False when it
     * should be tried again; a refusal by the central (message without moID) shuts the probe down.
     */
    public boolean IDCheck(int notificationType) {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        try {
            Element root = XmlParseUtil.createNewDocument().createElement("Root");
            root.getOwnerDocument().appendChild(root);
            root.setAttribute("regionID", api.getRegionID());
            root.setAttribute("warmStart", String.valueOf(warmStart));
            // isInstallation is always the opposite of warmStart.
            root.setAttribute("isInstallation", String.valueOf(!warmStart));
            Element elem = root.getOwnerDocument().createElement("Element");
            root.appendChild(elem);
            elem.setAttribute("notificationType", String.valueOf(notificationType));
            setProbeAttributes(elem);
            // Milliseconds since the epoch on the probe's clock.
            elem.setAttribute("regionTime", String.valueOf(System.currentTimeMillis()));
            elem.setAttribute("timeZone", TimeZone.getDefault().getID());
            InetAddress local = InetAddress.getLocalHost();
            elem.setAttribute("ipAddress", local.getHostAddress());
            elem.setAttribute("dnsName", local.getCanonicalHostName());
            elem.setAttribute("osName", System.getProperty("os.name"));
            // Where the central reaches this probe (FailOverDetails on a fresh registration).
            String webPort = PortCheckerUtil.getInstance().getWebServerPort().get("HTTP_PORT");
            if (webPort != null) {
                elem.setAttribute("natName", local.getHostName());
                elem.setAttribute("natPort", webPort);
                elem.setAttribute("natProtocol", NmsUtil.getProtocolName());
            }
            for (String key : new String[] {"CustomerName", "Organisation", "ContactPerson", "ContactEmail"}) {
                elem.setAttribute(key, api.getDetail(key));
            }
            DataObject reply = commImpl.write(request(root, notificationType));
            // Only a reply of data type 1 is read; anything else counts as no reply and the caller
            // may try again.
            Element res = reply == null || reply.getDataType() != 1 ? null : XmlParseUtil.getFirstChild(reply.getElementData());
            if (res == null) {
                OpManagerLogger.DISTERR.fail("No reply from the Central Server to the ID request", null);
                return false;
            }
            String message = res.getAttribute("message");
            String moID = res.getAttribute("moID");
            // An empty moID with no message asks for a retry. With a message it is a refusal: the
            // region is shut down and true stops the retries.
            if (moID.isEmpty()) {
                if (message.isEmpty()) {
                    return false;
                }
                ID_REQUEST_OVER = true;
                api.shutDownRegion(message, 10);
                return true;
            }
            // A reply without an authKey keeps the key already held.
            if (!res.getAttribute("authKey").isEmpty()) {
                api.setAuthKey(res.getAttribute("authKey"));
            }
            // A moID that is not a number throws, and the catch below returns false.
            long probeID = Long.parseLong(moID);
            api.setProbeID(probeID);
            if (!res.getAttribute("CustomerID").isEmpty()) {
                api.setSiteID(Long.parseLong(res.getAttribute("CustomerID")));
            }
            api.setCentralTimeZone(res.getAttribute("CSTimeZone"));
            api.setTimeDiff(res.getAttribute("timeDiff"));
            // Saved once the key, probe ID, site, time zone and time difference are all set.
            api.saveDetails();
            String startID = res.getAttribute("startID");
            // Without a startID the probe ID is the start, e.g. moID 7 gives batch start ID 7.
            NmsUtil.setBatch_StartID(startID.isEmpty() ? probeID : Long.parseLong(startID));
            NmsUtil.setNetflowID();
            NmsUtil.setProbeKey(moID);
            DBServer.topodb.setProbeID(probeID);
            // A site ID below 0 is not passed to topodb.
            if (api.getSiteID() >= 0) {
                DBServer.topodb.setSiteID(api.getSiteID());
            }
            Properties settings = new Properties();
            // Keys missing from the reply are left out, not set empty.
            for (String key : new String[] {"liteMode", "scalabilityMode", "unifiedConsoleView", "syncBasicSettings"}) {
                if (res.hasAttribute(key)) {
                    settings.setProperty(key, res.getAttribute(key));
                }
            }
            EESettingsHandler.getInstance().updateSettingsProps(settings);
            // Later ID requests go out as warm starts.
            warmStart = true;
            // The ID reply passed the central's build check.
            PRODUCT_VERSION_RESPONSE = true;
            // The flags are set last, after everything above is stored.
            ID_REQUEST_OVER = true;
            ID_REQUEST_STATUS = true;
            OpManagerLogger.DISTOUT.log("Registered with the Central Server as " + api.getRegionID() + " (moID " + moID + ")", 1);
            return true;
        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            OpManagerLogger.DISTERR.fail("ID request to the Central Server failed : " + e.getMessage(), null);
        }
        return false;
    }

    /**
     * Sends the patch version request (14) and hands the central's answer to the
     * PatchVersionResponseListener.
     */
    public void validatePatchVersion() throws Exception {
        Element root = XmlParseUtil.createNewDocument().createElement("Root");
        root.getOwnerDocument().appendChild(root);
        root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
        Element elem = root.getOwnerDocument().createElement("Element");
        root.appendChild(elem);
        elem.setAttribute("notificationType", String.valueOf(PatchVersionResponseListener.ModuleID));
        setProbeAttributes(elem);
        // The reply is tagged 14 with priority 0, so publish hands it over unwrapped to
        // PatchVersionResponseListener.
        DataObject reply = commImpl.write(request(root, PatchVersionResponseListener.ModuleID));
        if (reply != null) {
            reply.setNotificationType(PatchVersionResponseListener.ModuleID);
            reply.setDataPriority(0);
            publish(reply);
        }
    }

    private static void setProbeAttributes(Element elem) {
        elem.setAttribute("build", NmsWrapperUtil.getBuildNumber());
        elem.setAttribute("ProbeDBType", ITOMDBParamUtil.getInstance().getDBType());
        // A new UpdateManagerAPIImpl is made on every call.
        UpdateManagerAPIImpl update = new UpdateManagerAPIImpl();
        update.init(new Properties());
        String patchVersion = update.getCurrentPatchVersion();
        // A null patch version goes out as an empty attribute.
        elem.setAttribute("patchVersion", patchVersion == null ? "" : patchVersion);
    }

    private static DataObject request(Element root, int notificationType) {
        DataObject request = DataObjectUtil.getDataObject(root);
        request.setNotificationType(notificationType);
        request.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
        request.setDataPriority(0);
        return request;
    }

    /**
     * Records a loss (failed = true) or a return of the link with the central. A loss is shown once
     * and the channel is reopened by SPPRegionalCommHandler.
     */
    public void communicationMessage(boolean failed, String message) {
        if (failed) {
            // Logged only on the change from up to down, so repeated failures show once.
            if (communicationStatus) {
                SystemUtil.cout.println("Communication with the Central Server is lost : " + message);
                OpManagerLogger.DISTERR.fail("Communication with the Central Server is lost : " + message, null);
            }
            communicationStatus = false;
            centralStatus = false;
            // No reopen while haltCommunication is set, or before start has made the handler.
            if (commHandler != null && !haltCommunication) {
                commHandler.generalFailure();
            }
        } else {
            // Logged only on the change from down to up.
            if (!communicationStatus) {
                SystemUtil.cout.println("Communication with the Central Server is re-established.");
                OpManagerLogger.DISTOUT.log("Communication with the Central Server is re-established", 1);
            }
            communicationStatus = true;
            centralStatus = true;
        }
    }

    /** Waits at most the given time for the channel to be reopened. */
    void waitForComm(long millis) {
        synchronized (commLock) {
            try {
                // Returns on a notify or after millis without saying which; an interrupt is logged
                // and not passed on.
                commLock.wait(millis);
            } catch (InterruptedException e) {
                OpManagerLogger.DISTOUT.log("Wait for the communication with the Central Server interrupted", 3);
            }
        }
    }

    public void shutDown() {
        // Waiters are woken after the buffer closes, so the write thread leaves waitForData.
        buffer.close();
        synchronized (lockObject) {
            lockObject.notifyAll();
        }
    }
}
