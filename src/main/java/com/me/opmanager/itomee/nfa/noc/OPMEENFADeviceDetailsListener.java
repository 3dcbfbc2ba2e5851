/*
 * Receives probe notifications for module ID 3101 and applies device details, counts and regional
 * properties on the central server. It uses the same single-instance lifecycle as the config
 * listener: the first getInstance registers, and shutDown deregisters and clears the instance.
 * setRequest stores the sender's region ID in the payload map under "regionId", so each handler
 * reads everything from that one map, and then switches on OperationType to one of seven handlers.
 * The device handlers pass ResourceObject and AdditionalParameters to CentralDeviceReceiver, then
 * reload caches in finally blocks. The other handlers write through CentralUtil. Handler
 * exceptions are printed and swallowed, so the probe is acknowledged.
 */
package com.me.opmanager.itomee.nfa.noc;

import com.adventnet.me.itom.framework.msp.MSPAllocatedLicenseQueryUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opmeenfa.service.central.CentralDeviceReceiver;
import com.adventnet.opmeenfa.service.central.CentralUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMEENFADeviceDetailsListener implements ModuleListener {

    private static OPMEENFADeviceDetailsListener instance = null;

    private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");

    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String RESOURCE_OBJECT_STRING = "ResourceObject";
    public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";


    public static final int OPERATION_10MIN_NEW_DEVICE_DETAILS = 1;
    public static final int OPERATION_1MIN_DEVICE_CONFIG_DETAILS = 2;
    public static final int NFA_COUNT_DETAILS = 3;
    public static final int OPERATION_IMMEDIATE_DEVICE_CONFIG_DETAILS = 4;
    public static final int OPERATION_PROBE_126275MIGRATION_STATUS = 51;
    public static final int OPERATION_HIGHPERF_CSTORE_ENABLED = 52;
    public static final int OPERATION_UPDATE_NFAPROBEREGIONALPROPERTIES = 53;

    private OPMEENFADeviceDetailsListener() {
        registerForResponse();
    }

    /**
     * Double-checked creation: only the first caller inside the lock constructs, and so registers,
     * the listener.
     */
    public static OPMEENFADeviceDetailsListener getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (OPMEENFADeviceDetailsListener.class) {
            if (instance == null) {
                instance = new OPMEENFADeviceDetailsListener();
            }
        }
        return instance;
    }

    /**
     * A registration failure is only printed, so an unregistered instance can still be handed out.
     */
    private void registerForResponse() {
        try {
            OPMEENFALOGGER.info("Registering OPMEENFADeviceDetailsListener from OPMEE NFA Addon");
            SPPNOCHandler.getInstance().registerForNotification(3101, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getModuleID() {
        // Must match the ID registered and deregistered with SPPNOCHandler.
        return 3101;
    }

    @Override
    public void shutDown() {
        // Clearing the field lets a later getInstance create and register a new listener.
        SPPNOCHandler.getInstance().deRegister(3101);
        instance = null;
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        // The probe's map is changed in place: regionId is added so handlers need only the map.
        HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();
        String regionId = dataObject.getRegionID();
        // With a null region ID no key is added, and every handler reads null for regionId.
        if(regionId != null){
            notifyMap.put("regionId", regionId);
        }
        // OperationType must be present as an Integer; otherwise the cast or unboxing throws
        // before dispatch and no acknowledgement is returned.
        int operationType = (Integer) notifyMap.get(OPERATION_TYPE_STRING);
        // Example: OperationType 53 reaches handleUpdateToNFAProbeRegionalProperties, while an
        // unlisted value such as 5 falls to default and is only acknowledged.
        switch (operationType) {
            case OPERATION_10MIN_NEW_DEVICE_DETAILS:
                handleAddRouter(notifyMap);
                break;
            case OPERATION_1MIN_DEVICE_CONFIG_DETAILS:
                handleConfigDetails(notifyMap);
                break;
            case NFA_COUNT_DETAILS:
                handleUpdateCount(notifyMap);
                break;
            case OPERATION_IMMEDIATE_DEVICE_CONFIG_DETAILS:
                handleImmediateConfigDetails(notifyMap);
                break;
            case OPERATION_PROBE_126275MIGRATION_STATUS:
                handle126275MigrationStatus(notifyMap);
                break;
            case OPERATION_HIGHPERF_CSTORE_ENABLED:
                handleHighPerfRawEnablingUpdate(notifyMap);
                break;
            case OPERATION_UPDATE_NFAPROBEREGIONALPROPERTIES:
                handleUpdateToNFAProbeRegionalProperties(notifyMap);
                break;
            default:
                break;
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * ResourceObject must be a LinkedHashMap and AdditionalParameters a HashMap; a differently
     * typed entry fails the cast before the try, so the finally steps are skipped.
     */
    private void handleAddRouter(HashMap<String, Object> notifyMap) {
        String regionId = (String) notifyMap.get("regionId"); //NO i18n
        LinkedHashMap<String, Object> deviceDetailsMap = (LinkedHashMap<String, Object>) notifyMap.get(RESOURCE_OBJECT_STRING);
        HashMap<String, Object> additionalParams = (HashMap<String, Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
        OPMEENFALOGGER.log(Level.INFO, "Going to handle 10 Min scheduler - add device");
        try {
            CentralDeviceReceiver.getInstance().updateDeviceDetails(regionId, deviceDetailsMap, additionalParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
                // The finally block runs whether or not updateDeviceDetails throws. This is the
                // only handler that also repopulates the NetFlowUtil cache.
                NetFlowUtil.getInstance().populateCache();
                LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
                // Only an MSP central that is not also an RMM central rechecks NFA element counts
                // for the probe's customer, using the action "Add"; the config handlers pass
                // "Manage Update".
                if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
                    MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount("Add", OpmeeHandler.getInstance().getCustomerIDVsProbeName(regionId), "NFA", null, 0); //NO i18n
                }
        }

    }

    /**
     * Makes the same receiver call and does the same finally work as handleImmediateConfigDetails;
     * only the log text differs. Neither repopulates the NetFlowUtil cache.
     */
    private void handleConfigDetails(HashMap<String, Object> notifyMap) {
        String regionId = (String) notifyMap.get("regionId"); //NO i18n
        LinkedHashMap<String, Object> deviceDetailsMap = (LinkedHashMap<String, Object>) notifyMap.get(RESOURCE_OBJECT_STRING);
        HashMap<String, Object> additionalParams = (HashMap<String, Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
        OPMEENFALOGGER.log(Level.INFO, "Going to handle 1 Min scheduler - runtime config update");
        try {
            CentralDeviceReceiver.getInstance().updateRuntimeConfigDetails(regionId, deviceDetailsMap, additionalParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
                LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
                // Same MSP-only recount as in handleAddRouter, but with the action "Manage
                // Update".
                if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
                    MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount("Manage Update", OpmeeHandler.getInstance().getCustomerIDVsProbeName(regionId), "NFA", null, 0); //NO i18n
                }

        }

    }

    /**
     * Used for config changes pushed at once, as opposed to the 1-minute schedule; the stored
     * result is the same as in handleConfigDetails.
     */
    private void handleImmediateConfigDetails(HashMap<String, Object> notifyMap) {
        String regionId = (String) notifyMap.get("regionId"); //NO i18n
        LinkedHashMap<String, Object> deviceDetailsMap = (LinkedHashMap<String, Object>) notifyMap.get(RESOURCE_OBJECT_STRING);
        HashMap<String, Object> additionalParams = (HashMap<String, Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
        OPMEENFALOGGER.log(Level.INFO, "Going to handle immediate - runtime config update");
        try {
            CentralDeviceReceiver.getInstance().updateRuntimeConfigDetails(regionId, deviceDetailsMap, additionalParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
            if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
                MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount("Manage Update", OpmeeHandler.getInstance().getCustomerIDVsProbeName(regionId), "NFA", null, 0); //NO i18n
            }
        }
    }

    /**
     * Here ResourceObject is a single Integer, not a map. String.valueOf turns a status of 2 into
     * "2", and a null status into the text "null".
     */
    private void handle126275MigrationStatus(HashMap<String, Object> notifyMap) {
        String regionId = (String) notifyMap.get("regionId");
        Integer currentStatus = (Integer) notifyMap.get(RESOURCE_OBJECT_STRING);
        try {
            CentralUtil.getInstance().updateNFAProbeRegionalProperties(regionId, "PROBE_126275MIGRATION_STATUS", String.valueOf(currentStatus));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ResourceObject is a String here and is stored unchanged under PROBE_HIGHPERF_RAW_ENABLED.
     */
    private void handleHighPerfRawEnablingUpdate(HashMap<String, Object> notifyMap) {
        String regionId = (String)notifyMap.get("regionId");
        String highPerfStatus = (String) notifyMap.get(RESOURCE_OBJECT_STRING);
        try {
            CentralUtil.getInstance().updateNFAProbeRegionalProperties(regionId, "PROBE_HIGHPERF_RAW_ENABLED", highPerfStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects Integer keys with Long[] values; a null or empty map is skipped without calling
     * CentralUtil.
     */
    private void handleUpdateCount(HashMap<String,Object> notifyMap){
        String regionId = (String)notifyMap.get("regionId");
        HashMap<Integer,Long[]> countDetailsMap = (HashMap<Integer,Long[]>)notifyMap.get(RESOURCE_OBJECT_STRING);
        if(countDetailsMap != null && !countDetailsMap.isEmpty()){
            try{
                // Logged at FINER, so it only appears when that logger is set that fine.
                OPMEENFALOGGER.log(Level.FINER, "RegionID : {0}, countDetailsMap : {1} ", new Object[]{regionId, countDetailsMap});
                CentralUtil.getInstance().updateRegionalCountDetails(regionId, countDetailsMap);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each non-empty map entry becomes one regional property, with the key as the property name
     * and the value as its value.
     */
    private void handleUpdateToNFAProbeRegionalProperties(HashMap<String,Object> notifyMap){
        String regionId = (String)notifyMap.get("regionId");
        HashMap<Object,Object> detailsMap = (HashMap<Object,Object>)notifyMap.get(RESOURCE_OBJECT_STRING);
        if(detailsMap != null && !detailsMap.isEmpty()){
            try{
                OPMEENFALOGGER.log(Level.INFO, "RegionID : {0}, DetailsMap : {1} ", new Object[]{regionId, detailsMap});
                // Entries are written one at a time in HashMap order. If an entry is not a String
                // pair, the cast throws and the loop stops: earlier entries stay written and later
                // ones are skipped.
                for(Map.Entry<Object,Object> entry : detailsMap.entrySet()){
                    CentralUtil.getInstance().updateNFAProbeRegionalProperties(regionId, (String) entry.getKey(), (String) entry.getValue());
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
