/*
 * Queues operation/data pairs on a probe or collector and forwards them to the central server,
 * where they are applied. On a slave, sendData wraps each item in a map under the OPERATION and
 * DATA keys and adds it to a file-backed buffer. A one-thread scheduler then calls
 * sendDataToMaster every minute; it takes one buffered item, sends it over one of three transports
 * chosen from server flags, and puts the item back when delivery is not confirmed. On central, the
 * singleton registers as listener for module 585, and setRequest passes each incoming object to
 * processDataFromSlave, which acts on the operation string. shutDown stops new input, waits for a
 * running send, closes the scheduler and buffer, and clears the singleton.
 */
package com.me.opmanager.itomee.fw;

import com.adventnet.la.enterprise.FwaEEFosUtil;
import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.me.itom.framework.startupmigration.StartUpMigrationStatusHandler;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.RMMEndpointsUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nfaee.meta.URLCatalog;
import com.adventnet.nfaee.util.CriticalDataSender;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMEECommHandler implements ModuleListener {

    /**
     * Created only on a slave and null on central; sendData returns before touching it when
     * isSlaveServer is false.
     */
    private Buffer buffer = null;
    ScheduledExecutorService scheduler = null;
    private static ITOMEECommHandler handler = null;
    /**
     * True while a scheduled send runs; shutDown polls it so the buffer is not closed under an
     * active send.
     */
    private boolean processing = false;
    /**
     * Once set by shutDown, sendData throws instead of buffering.
     */
    private boolean shutDownSignal = false;

    /**
     * Also sent as the registration tag on the NetFlow URL and the FWA send; OPERATION and DATA
     * are the map keys that sendData writes and processDataFromSlave reads.
     */
    public static final String ITOM_EE_DATA = "ITOM_EE_DATA";
    public static final String OPERATION = "OPERATION";
    public static final String DATA = "DATA";

    /**
     * The role is decided once, at construction, so later flag changes don't alter which side this
     * instance serves.
     */
    private ITOMEECommHandler() {
        if (isSlaveServer()) {
            buffer = Buffer.createBuffer(FileHandler.getFilePath("itomeebuffer"), 1, 0);
            scheduler = Executors.newScheduledThreadPool(1);
            // Each run sends at most one item, so a backlog drains one item per minute: five items
            // take about five runs, the first right at start since the initial delay is 0.
            Runnable task = () -> sendDataToMaster();
            scheduler.scheduleAtFixedRate(task, 0, 1, TimeUnit.MINUTES);
        } else if (NmsUtil.isCentral) {
            // On Central the probes' items arrive as notification type 585 (ITOM_EE_DATA).
            try {
                // A failed registration is only logged, leaving central without incoming 585 data
                // from this handler.
                SPPNOCHandler.getInstance().registerForNotification(getModuleID(), this);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "ITOMEECommHandler :: Unable to register for " + ITOM_EE_DATA, e);
            }
        }
    }

    /**
     * An item processed without an exception is acknowledged, so the probe drops it from its
     * buffer; a failure is answered with its reason, so the probe keeps it.
     */
    @Override
    public Properties setRequest(DataObject dataObject) {
        // The return value of processDataFromSlave is ignored here; only whether it threw decides
        // the response.
        try {
            processDataFromSlave(dataObject.getObjectData());
            return EEFrameworkUtil.sendACKResponse();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ITOMEECommHandler :: Processing failed in Central", e);
            // String.valueOf turns a null exception message into the text "null", so the failure
            // response always carries a string.
            return EEFrameworkUtil.sendACKResponse(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public int getModuleID() {
        // Same id is used for registration, deRegister and the probe's sendOnDemandData call.
        return 585;
    }
    /**
     * Lazy, synchronized singleton; after shutDown clears handler, the next call builds a new
     * instance, which on a slave reopens the buffer and starts a new scheduler.
     */
    public static synchronized ITOMEECommHandler getInstance () {
        return handler == null ?  handler = new ITOMEECommHandler() : handler;
    }

   

    /**
     * sendDataToCentral tests these same three conditions in the same order to pick the transport.
     */
    public boolean isSlaveServer() {
        return (NmsUtil.isProbe ||
                (NmsUtil.isNetFlowDE && NFAEEUtil.getInstance().isCollectorServer()) ||
                (NmsUtil.isFWADistributed && StartUPUtil.getInstance().isCollectorServer()));
    }

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager.distout");
    /**
     * Method to store the data in the Buffer to sent to Master
     * @param operation Operation to be performed in Server
     * @param obj Data to be processed
     * @throws NotSerializableException while storing the data
     */
    public boolean sendData(String operation, Object obj) throws NotSerializableException, InterruptedException {
        // Checked before the role, and answered with true, so callers see success although nothing
        // was queued.
        if("true".equalsIgnoreCase(System.getProperty("skipOpmPreProcessor","false") ) ) {
            LOGGER.log(Level.INFO, "ITOMEECommHandler :: Cannot sent the data since product is not started");
            return true;
        }
        // Non-slave setups also report true without storing anything.
        if (!isSlaveServer()) {
            LOGGER.log(Level.INFO, "ITOMEECommHandler :: Cannot sent the data since the setup is not a Probe or Collector");
            return true;
        } else if (!(obj instanceof Serializable)) {
            throw new NotSerializableException("ITOMEECommHandler :: Provided data is not serializable");
        } else {
            // After shutdown callers get an InterruptedException rather than a false return.
            if (shutDownSignal) {
                LOGGER.log(Level.INFO, MessageFormat.format("ITOMEECommHandler :: Received shutdown signal so data is not stored for operation {0} , data {1} ", operation, obj.toString()));
                throw new InterruptedException("Received Shutdown signal so not processing the data");
            }
            LOGGER.log(Level.INFO, MessageFormat.format("ITOMEECommHandler :: Received data added in Queue for operation {0} , Object {1}", operation, obj.toString()));
            Map <String, Object> toSendTOCentral = new HashMap<>();
            toSendTOCentral.put(OPERATION, operation);
            toSendTOCentral.put(DATA, obj);
            // The result of buffer.add is passed straight back to the caller.
            return buffer.add(toSendTOCentral);
        }
    }

    /**
     * Catches every Exception so one failed send cannot stop later scheduled runs.
     */
    private void sendDataToMaster() {
        try {
            processing = true;
            // An empty buffer skips any network attempt.
            if (!buffer.isEmpty()) {
                try {
                    sendDataToCentral();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        processing = false;
    }

    private void sendDataToCentral() {
        if (NmsUtil.isProbe) {
            sendDataToCentralOPMEE();
        } else if (NmsUtil.isNetFlowDE && NFAEEUtil.getInstance().isCollectorServer()) {
            sendDataToCentralNFAEE();
        } else if (NmsUtil.isFWADistributed && StartUPUtil.getInstance().isCollectorServer()) {
            sendDataToCentralFWAEE();
        }
    }

    /**
     * A null reply, a non-success map or any caught exception leaves isSuccess false, which
     * re-adds the item to the buffer.
     */
    public void sendDataToCentralOPMEE(){
        Object toBeSentToCentral = buffer.get();
        boolean isSuccess = false;
        Map responseMap = null;
        try {
            DataObject dObj = DataObjectUtil.getDataObject(toBeSentToCentral);
            DataObject obj = ITOMEEDataTransfer.getInstance().sendOnDemandData(dObj, 585, NOCServerCommAPI.getInstance().getRegionID(), "MigrationStatus", "Update");
            if (obj == null) {
                isSuccess = false;
            } else {
                // isSuccessResponse needs COMMON_STATUS equal to "Success"; any other map counts
                // as failure.
                responseMap = (Map) obj.getObjectData();
                isSuccess = isSuccessResponse(responseMap);
            }
        } catch (NotSerializableException e) {
            LOGGER.log(Level.SEVERE, "Exception will serializing the data  :: ", e);
        } catch (CommunicationException ex) {
            LOGGER.log(Level.SEVERE, "Exception will contacting Central :: ", ex);
        } catch (RuntimeException ex) {
            LOGGER.log(Level.SEVERE, "Exception while sending the data to Central :: ", ex);
        }
        LOGGER.log(Level.INFO, MessageFormat.format("ITOMEECommHandler :: Data send to Central status is {0} ", isSuccess));
        if(!isSuccess) {
            buffer.add(toBeSentToCentral);
        }
    }

    /**
     * Method to send the next buffered object to central
     */
    public void sendDataToCentralNFAEE() {
        // Returns before buffer.get, so while disconnected the item stays buffered and no attempt
        // is logged as failed.
        if (!NFAEEConstants.connected) {
            LOGGER.log(Level.INFO, "ITOMEECommHandler :: Central not connected ");
            return;
        }
        LOGGER.log(Level.INFO, "ITOMEECommHandler :: Sending Data to Central ");
        Object toBeSentToCentral = buffer.get();
        String url = URLCatalog.getInstance().getCriticalDataURL() + "&DATA_REG=" + ITOM_EE_DATA;
        boolean isSend = false;
        try {
            // A false return or a RuntimeException both lead to the item being re-added.
            isSend = CriticalDataSender.getInstance().sendInfo(toBeSentToCentral, url);
        } catch (RuntimeException ex) {
            LOGGER.log(Level.SEVERE, "Exception while sending the data to Central :: ", ex);
        }
        LOGGER.log(Level.INFO, MessageFormat.format("ITOMEECommHandler :: Data send to Central status is {0} ", isSend));
        if(!isSend) {
            buffer.add(toBeSentToCentral);
        }
    }

    public void sendDataToCentralFWAEE() {
        Object toBeSentToCentral = buffer.get();
        boolean isSuccess = false;
        try {
            // A null map makes isSuccessResponse return false, so the item is re-added.
            Map responseMap = (Map) FwaEEFosUtil.getInstance().sendDataToCentral(ITOM_EE_DATA, toBeSentToCentral);
            isSuccess = isSuccessResponse(responseMap);
        } catch (RuntimeException ex) {
            LOGGER.log(Level.SEVERE, "Exception while sending the data to Central :: ", ex);
        }
        LOGGER.log(Level.INFO, MessageFormat.format("ITOMEECommHandler :: Data send to Central status is {0} ", isSuccess));
        if(!isSuccess) {
            buffer.add(toBeSentToCentral);
        }
    }

    /**
     * Method to process the data received from Slave
     * @param dataFromSlave Object send from Slave
     * @throws Exception throws Exception when processing the data
     */
    public Object processDataFromSlave(Object dataFromSlave) throws Exception {
        LOGGER.log(Level.INFO, "Data received from slave server");
        if (dataFromSlave instanceof HashMap) {
            HashMap map = (HashMap) dataFromSlave;
            String operation = (String) map.get(OPERATION);
            Object incomingData = map.get(DATA);
            switch (operation) {
                case "MIGRATION_STATUS":
                    Properties data =  (Properties) incomingData;
                    boolean isSuccess = StartUpMigrationStatusHandler.getInstance().updateStatusInDB(data);
                    // Turning a false status update into an exception makes setRequest answer with
                    // a failure.
                    if(!isSuccess) {
                       LOGGER.log(Level.INFO, "Processing failed in Central");
                       throw new Exception("Unable to process data in Central");
                    }
                    break;

                // Returns a Boolean; data that is not a Map gives false. A missing "key" entry
                // throws NullPointerException at toString.
                case "DR_VALIDATION":
                    boolean isValidApiKey = false;
                    if (incomingData instanceof java.util.Map) {
                        Map dataMap = (Map) incomingData;
                        String apiKey = dataMap.get("key").toString();
                        OpManagerAPICache apiCache = null;
                        Long userID = -1L;
                        // RMM resolves the key to a user ID and looks up the cache by that ID,
                        // where null or -1 means no user; other editions look up the cache by the
                        // key itself.
                        if (NmsUtil.isRMMEdition) {
                            userID = RMMEndpointsUtil.getInstance().getUserIDForAPIKey(apiKey);
                            if (userID!= null && userID != -1) {
                                apiCache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userID);
                            }
                        } else {
                            apiCache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", apiKey);
                        }
                        // RMM skips the REST-access check; other editions need it enabled and
                        // fetch the user ID only after the cache hit.
                        if (apiCache != null && (NmsUtil.isRMMEdition || apiCache.isRestAPIAccessEnabled())) {
                            if (!NmsUtil.isRMMEdition) {
                                userID = APIUtil.getInstance().getUserID(apiKey);
                            }
                            boolean isOPMEnabled = OpManagerServerUtil.getEnabledModuleIds(userID).contains(1);
                            // Valid only if the user has adminAccess, is neither OPM-scoped nor an
                            // interface-group user, and has module 1 among enabled modules.
                            isValidApiKey = ITOMAAAUtil.checkUserPermission(userID, "adminAccess") && (!UserUtil.getInstance().isOPMScopedUser(userID) && !UserUtil.getInstance().isIntfGroupUser(userID) && isOPMEnabled);
                            // On MSP or RMM central a customer admin is further limited to probe
                            // IDs authorized for them: an admin with customerAdminAccess whose
                            // authorized probes exclude dataMap "id" ends up false.
                            if (isValidApiKey && ( NmsUtil.isMSPCentral || NmsUtil.isRMMCentral)) {
                                if (ITOMAAAUtil.checkUserPermission(userID, "customerAdminAccess")) {
                                    isValidApiKey = ReportDataUtil.getInstance().isAuthorizedMSPProbeIDsForUser(userID, dataMap.get("id").toString());
                                }
                            }
                        } else {
                            LOGGER.log(Level.SEVERE, "DATA RETENTION :: API Key is not valid (OR) Rest API Access is not enabled for the user.");
                        }
                    }
                    return isValidApiKey;
            }
        }
        return null;
    }

    /**
     * The signal is set first so new sendData calls fail; the wait polls every 500 ms until the
     * running send finishes before the scheduler and buffer are closed.
     */
    public void shutDown() {
        LOGGER.log(Level.INFO, "ITOMEECommHandler shutdown called ");
        shutDownSignal = true;
        if (!isSlaveServer() && NmsUtil.isCentral) {
            SPPNOCHandler.getInstance().deRegister(getModuleID());
        }
        while(processing) {
            try {
            Thread.sleep(500); } catch (Exception exp) {}
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
        if (buffer != null) {
            buffer.close();
        }
        handler = null;
        LOGGER.log(Level.INFO, "ITOMEECommHandler shutdown completed ");
    }

    /**
     * Both helpers fill the caller's map in place and return it; COMMON_STATUS is the key
     * isSuccessResponse reads.
     */
    public Map getSuccessMap(Map response, Object tobeReturned) {
        response.put("COMMON_STATUS", "Success");
        response.put("RESPONSE", tobeReturned);
        return response;
    }

    public Map getFailureMap(Map response, Exception ex, Object tobeReturned) {
        response.put("COMMON_STATUS", "Error");
        // ex must be non-null here.
        response.put("ERROR", ex.getMessage());
        response.put("RESPONSE", tobeReturned);
        return response;
    }

    public boolean isSuccessResponse(Map response) {
        // Null, empty, missing status or any value other than the exact string "Success" yields
        // false.
        return response != null && !response.isEmpty() && response.containsKey("COMMON_STATUS") && "Success".equals(response.get("COMMON_STATUS"));
    }

    public Object getResponseData(Map response) {
        // response must be non-null; a missing RESPONSE key yields null.
        return response.containsKey("RESPONSE") ? response.get("RESPONSE"): null;
    }

}
