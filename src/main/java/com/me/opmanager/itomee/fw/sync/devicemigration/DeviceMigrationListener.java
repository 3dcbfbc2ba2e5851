/*
 * Relays device-migration messages between a central server and two probes, and updates the
 * central migration status as each step runs. setRequest reads the integer under NotificationType
 * and picks a handler by range: 0–99 runs probe-side steps, 100–199 central-side steps, 1000–1099
 * status updates. Most steps do their local work, write the next NotificationType into the same
 * map and send it on. A null region sends the map to the central server; otherwise it goes to the
 * probe named under toProbe or fromProbe. The map is both the message and the shared state, so
 * keys that a step adds or removes change what later steps and status updates see.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditTaskHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netflow.admin.DefaultUtils;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Singleton module listener. The only constructor is private and is called only from getInstance,
 * so registration with the notification handler happens once per loaded class.
 */
public class DeviceMigrationListener implements ModuleListener {

    /**
     * Registers this listener under getModuleID() when it is created. A server role of 1 registers
     * with SPPNOCHandler and a role of 2 with NOCServerCommAPI. Any other role registers with
     * neither, so no migration messages reach it. A failure during registration is printed and
     * swallowed, so getInstance still returns an instance that may not be registered.
     */
    private DeviceMigrationListener() {
        try {
            if (1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(getModuleID(), this);
            } else if (2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(getModuleID(), this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Map key that holds the integer message type. setRequest reads it to pick a handler, and each
     * forwarding step overwrites it before sending.
     */
    public static final String NOTIFICATION_TYPE = "NotificationType";

    /**
     * Types 1–9, dispatched by setRequest's 0–99 range to processMigrationConstantsProbe.
     */
    public static class MigrationConstantsProbe {

        public static final int MOVE_DEVICE_START_FROMPROBE = 1;//from Central migration

        public static final int MOVE_DEVICE_CHECK_CRITERIA_TOPROBE = 2;//to second probe
        public static final int MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE = 3;//from Central migration
        public static final int MOVE_DEVICE_START_PROCESSING_TOPROBE = 4;//to second probe
        public static final int MOVE_DELETE_CENTRAL_FAILED_DEVICE_TOPROBE = 5;
        public static final int MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE = 6;//from Central migration

        public static final int MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE = 7;//to second probe
        public static final int DELETE_DEVICE_FROMPROBE = 8;
        public static final int COMPLETE_MIGRATION_TOPROBE = 9;
    }

    /**
     * Types 101–108, dispatched by setRequest's 100–199 range to processMigrationConstantsCentral.
     */
    public static class MigrationConstantsCentral {

        public static final int MOVE_DEVICE_CRITERIA_TOPROBE = 101; //to central migration
        public static final int MOVE_DEVICE_CRITERIA_FROMPROBE = 102;//from second probe

        public static final int MOVE_DEVICE_START_SEND_DEVICE_TOPROBE = 103;//to central migration
        public static final int MOVE_DEVICE_COMPLETE_PROCESSING_FAILED_TOPROBE = 104;//to central migration
        public static final int MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE = 105;//from second probe

        public static final int MOVE_DEVICE_SEND_DYNAMIC_TOPROBE = 106;//to central migration
        public static final int MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE = 107;//from second probe
        public static final int DELETE_DEVICES = 108;//to central migration
    }

    //Central Side
    public static class MigrationStatusConstants {

        /**
         * Types 1001–1010 fall in setRequest's 1000–1099 range. The central handler also passes
         * them straight to processMigrationStatusConstants to record progress without a network
         * hop.
         */
        public static final int UPDATE_STATUS_MIGRATION_STARTED = 1001;
        public static final int UPDATE_STATUS_IN_PROGRESS = 1002;
        public static final int UPDATE_STATUS_MIGRATION_SUCCESS = 1003;
        public static final int UPDATE_STATUS_MIGRATION_FAIL = 1004;
        public static final int START_DYNAMIC_DATA_PROCESSING = 1005;
        public static final int COMPLETE_DEVICE_PROCESSING = 1006;
        public static final int ADD_LOGS_TO_CENTRAL = 1007;
        public static final int UPDATE_STATUS_MIGRATION_FAIL_COMPLETE = 1008;
        public static final int UPDATE_STATUS_CRITERIA_FAIL = 1009;
        public static final int UPDATE_STATUS_CRITERIA_FAIL_COMPLETE = 1010;

    }

    /**
     * Created lazily by getInstance. It is guarded by the class lock because getInstance is static
     * synchronized.
     */
    private static DeviceMigrationListener instance = null;

    /**
     * Because the method is synchronized, two threads arriving together cannot build two
     * instances, which would register the listener twice.
     */
    public static synchronized DeviceMigrationListener getInstance() {
        if (instance == null) {
            instance = new DeviceMigrationListener();
        }
        return instance;
    }

    // A null region sends to the central server, otherwise to the given probe
    private void sendData(String regionID, HashMap map, boolean advancedEncryption) throws Exception {
        // Both branches pass the advancedEncryption flag to DataObjectUtil.getDataObject and tag
        // the message with getModuleID(). Only the criteria messages use true: type 2 sent to the
        // probe and type 102 sent to central.
        if (regionID == null) {
            ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(map, advancedEncryption), getModuleID(), 1);
        } else {
            ITOMEEDataTransfer.getInstance().sendData(regionID, DataObjectUtil.getDataObject(map, advancedEncryption), getModuleID(), true);
        }
    }

    /**
     * Entry point for every incoming message of this module. It returns the ACK built by the
     * chosen handler, or a plain ACK when the type falls in none of the three ranges, for example
     * 200, 999, 1100 or a negative value.
     */
    @Override
    public Properties setRequest(DataObject dataObject) {
        HashMap map;
        int notificationType = 0;
        try {
            // The payload must be a HashMap. Any other type throws ClassCastException, which the
            // catch below turns into an error log and an ACK carrying the message.
            map = (HashMap) dataObject.getObjectData();
            dataObject.getUserProperties();
            // Region ID of the sender. Only processMigrationStatusConstants uses it, and only for
            // ADD_LOGS_TO_CENTRAL and a few status calls made from the central handler.
            String probeName = dataObject.getRegionID();
            // Unboxes the stored Integer. A missing key throws NullPointerException before
            // notificationType is assigned, so the error log below reports type 0.
            notificationType = (int) map.get(NOTIFICATION_TYPE);
            // The ranges have gaps (100 is central, but 200–999 and 1100 and above are not
            // handled). A new type must fall inside its family's range or it is silently ACKed.
            if (notificationType >= 0 && notificationType <= 99) {
                return processMigrationConstantsProbe(map, notificationType, probeName);
            } else if (notificationType >= 100 && notificationType <= 199) {
                return processMigrationConstantsCentral(map, notificationType, probeName);
            } else if (notificationType >= 1000 && notificationType <= 1099) {
                return processMigrationStatusConstants(map, notificationType, probeName);
            }
        } catch (Exception ex) {
            // Any exception that escapes a handler ends up here. It is logged against its type,
            // and the sender still gets an ACK whose text carries the exception message rather
            // than an error response.
            DeviceMigrationLogs.getInstance().addErrorLog("Error in " + notificationType, ex, "notificationType_" + notificationType, 0, "System");
            return EEFrameworkUtil.sendACKResponse("DeviceMigrationListener :: Exception : " + ex.getMessage());
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * This method processes the request sent from Central Server
     */
    public Properties processMigrationConstantsProbe(HashMap map, int notificationType, String probeName) throws Exception {
        // Each case logs a start and an end line, does its local work, and either stops or
        // rewrites NotificationType and forwards the map. Exceptions not caught inside a case
        // reach setRequest's catch.
        switch (notificationType) {
            case MigrationConstantsProbe.MOVE_DEVICE_START_FROMPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_START_FROMPROBE", " MOVE_DEVICE_START_FROMPROBE", 0, "System");
                // DeviceValues and its DEVICE_COMPLETED_NAME_LIST come from the central message. A
                // missing DeviceValues map throws here.
                HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
                ArrayList<String> completedList = (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
                // An empty or absent completed list means no device has finished yet, so the log
                // rows are moved to the archive table before this run writes new ones.
                if (completedList == null || completedList.isEmpty()) {
                    DeviceMigrationLogs.getInstance().moveToArchiveTable();
                }
                // completeMigration on both move utilities brackets checkCriteria. The device
                // utility is called before the criteria check, and the dynamic-data utility after
                // it.
                EEDeviceMoveUtil.getInstance().completeMigration();
                EEDeviceMoveUtil.getInstance().checkCriteria(map);
                EEDynamicDataMoveUtil.getInstance().completeMigration();
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_START_FROMPROBE", " MOVE_DEVICE_START_FROMPROBE", 0, "System");
                break;
            case MigrationConstantsProbe.MOVE_DEVICE_CHECK_CRITERIA_TOPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_CHECK_CRITERIA_TOPROBE", " MOVE_DEVICE_CHECK_CRITERIA_TOPROBE", 0, "System");
                deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
                completedList = (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
                if (completedList == null || completedList.isEmpty()) {
                    DeviceMigrationLogs.getInstance().moveToArchiveTable();
                }
                EEDeviceMoveUtil.getInstance().completeMigration();
                EEDynamicDataMoveUtil.getInstance().completeMigration();
                // The criteria result goes back to central under Probe2CriteriaReturnList.
                // processMigrationConstantsCentral type 102 treats a null value there as a
                // criteria failure and any non-null map as a pass.
                HashMap toRet = EEDeviceMoveUtil.getInstance().checkCriteriaInProbe(map);
                map.put("Probe2CriteriaReturnList", toRet);
                map.put(NOTIFICATION_TYPE, MigrationConstantsCentral.MOVE_DEVICE_CRITERIA_FROMPROBE);
                // The same map goes back to the central server with its type changed to 102, so
                // every key central sent (toProbe, fromProbe, DeviceValues) returns with it.
                sendData(null, map, true);//Central Server
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_CHECK_CRITERIA_TOPROBE", " MOVE_DEVICE_CHECK_CRITERIA_TOPROBE", 0, "System");
                break;
            case MigrationConstantsProbe.MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE", " MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE", 0, "System");
                // This probe sends its devices toward the second probe using the values already in
                // the map.
                EEDeviceMoveUtil.getInstance().sendDevicesToSecondProbe(map);
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE", " MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE", 0, "System");
                break;
            case MigrationConstantsProbe.MOVE_DEVICE_START_PROCESSING_TOPROBE:
                // Failures in converting or inserting rows are logged here and not rethrown, so
                // the sender still receives a plain ACK.
                try {
                    DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_START_PROCESSING_TOPROBE", " MOVE_DEVICE_START_PROCESSING_TOPROBE", 0, "System");
                    // convertRows returns a new or changed map, and insertRows must receive that
                    // returned map, not the original one.
                    map = EEDeviceMoveUtil.getInstance().convertRows(map);
                    EEDeviceMoveUtil.getInstance().insertRows(map);
                    DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_START_PROCESSING_TOPROBE", " MOVE_DEVICE_START_PROCESSING_TOPROBE", 0, "System");
                } catch (Exception e) {
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in MOVE_DEVICE_START_PROCESSING_TOPROBE", e, "MOVE_DEVICE_START_PROCESSING_TOPROBE", 0, "System");
                }
                break;
            case MigrationConstantsProbe.MOVE_DELETE_CENTRAL_FAILED_DEVICE_TOPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DELETE_CENTRAL_FAILED_DEVICE_TOPROBE", " MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", 0, "System");
                // The failed list is taken out of the map while it is read. If the key is missing,
                // deleteDevices receives null.
                ArrayList data = (ArrayList) map.remove("DEVICE_FAILED_LIST");
                EEDeviceMoveUtil.getInstance().deleteDevices(data);
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DELETE_CENTRAL_FAILED_DEVICE_TOPROBE", " MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", 0, "System");
                break;
            case MigrationConstantsProbe.MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", " MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", 0, "System");
                // toProbe is copied into DeviceValues because sendDynamicRows receives only the
                // device and converter maps, not the whole message.
                HashMap deviceVal = (HashMap) map.get("DeviceValues");
                deviceVal.put("toProbe", map.get("toProbe"));
                HashMap converterVal = (HashMap) map.get("ConverterValues");
                EEDynamicDataMoveUtil.getInstance().sendDynamicRows(deviceVal, converterVal);
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", " MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", 0, "System");
                break;
            case MigrationConstantsProbe.MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE", " MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE", 0, "System");
                // The payload is removed, converted and inserted, then put back. Central therefore
                // receives the result of insertRows under DataObjectValue, with ConverterValues
                // alongside it.
                HashMap obj = (HashMap) map.remove("DataObjectValue");
                HashMap converterValues = (HashMap) map.get("ConverterValues");
                obj = EEDynamicDataMoveUtil.getInstance().convertRows(obj, converterValues);
                obj = EEDynamicDataMoveUtil.getInstance().insertRows(obj, converterValues);
                map.put("DataObjectValue", obj);
                map.put("ConverterValues", converterValues);
                // Type 107 goes back to central, which inserts the same rows on its side and
                // decides whether to ask for more dynamic data or to move to deletion.
                map.put("NotificationType", MigrationConstantsCentral.MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE);
                sendData(null, map, false);
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE", " MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE", 0, "System");
                break;
            case MigrationConstantsProbe.DELETE_DEVICE_FROMPROBE:
                try {
                    DeviceMigrationLogs.getInstance().addLog("Starting  DELETE_DEVICE_FROMPROBE", " DELETE_DEVICE_FROMPROBE", 0, "System");
                    // ConverterValues is optional. When it is absent, no ML model folders are sent
                    // and the step goes straight to unmanaging devices.
                    converterValues = (HashMap) map.get("ConverterValues");
                    if (converterValues != null) {
                        DeviceMigrationLogs.getInstance().addLog("Start sending MLMOdels", " SEND_ML_MODELS", 0, "System");
                        // The model folders go to the target probe, which is the toProbe value
                        // carried in the message.
                        String regionID = (String) map.get("toProbe");
                        ArrayList modelidlist = (ArrayList) converterValues.get("MODELIDLIST");
                        if (modelidlist != null) {
                            // Each model ID is resolved to a folder under
                            // rootDir/MLModels/output/<id>. For example, an ID of 42 gives
                            // output/42.
                            String modelOutputDir = PureUtils.rootDir + File.separator + "MLModels" + File.separator + "output";
                            Iterator itr = modelidlist.iterator();
                            while (itr.hasNext()) {

                                Object modelId = itr.next();
                                String modelFolderName = modelOutputDir + File.separator + modelId;
                                // The canonical-path check skips any ID whose folder would resolve
                                // outside the output directory, for example an ID containing "..".
                                // The loop then goes on with the next ID.
                                if (!isInsideFolder(new File(modelOutputDir), new File(modelFolderName))) {
                                    DeviceMigrationLogs.getInstance().addDebugLog("Skipping MLModel outside output folder " + modelId, " SEND_ML_MODELS", 0, "System");
                                    continue;
                                }
                                DeviceMigrationLogs.getInstance().addDebugLog("Sending MLMOdels " + modelFolderName, " SEND_ML_MODELS", 0, "System");

                                // The whole model folder is sent with empty properties to
                                // regionID, using 1 as the third argument.
                                ITOMEEDataTransfer.getInstance().sendFilesFromRegion(modelFolderName, new Properties(), 1, regionID);
                            }

                        }
                    }
                    // The completed name list must be present. A null list throws in the loop
                    // below, and the catch then logs the error and skips every later step in this
                    // case, including the notice to central.
                    data = (ArrayList) ((HashMap) map.get("DeviceValues")).get("DEVICE_COMPLETED_NAME_LIST");
                    for (Object mo : data) {
                        String moName = (String) mo;
                        // Sets each completed device to unmanaged on this probe by passing false
                        // to setManaged, one name at a time.
                        APIUtil.getInstance().setManaged(null, moName, "Device", false);
                    }
                    // NetFlow router IDs and NCM resource IDs are optional lists. Each is
                    // unmanaged only when it is present and non-empty.
                    ArrayList nfaDeviceList = (ArrayList) ((HashMap) map.get("DeviceValues")).get("ROUTER_ID_COMPLETED_LIST");
                    if (nfaDeviceList != null && !nfaDeviceList.isEmpty()) {
                        DeviceMigrationLogs.getInstance().addLog("Unmanaging NFA devices with ids " + nfaDeviceList, " UNMANAGE_NFA_DEVICES", 0, "System");
                        new DefaultUtils().unmanageRouters(nfaDeviceList, "license.UnManagedAccessPoints.device.migration", "license.UnManagedInterfaces.device.migration");
                    }
                    // The list is cast to Long elements so it can be passed to unManageDevice as a
                    // Long[].
                    ArrayList<Long> ncmDeviceList = (ArrayList<Long>) ((HashMap) map.get("DeviceValues")).get("RESOURCE_ID_COMPLETED_LIST");
                    if (ncmDeviceList != null && !ncmDeviceList.isEmpty()) {
                        DeviceMigrationLogs.getInstance().addLog("Unmanaging NCM devices with ids " + ncmDeviceList, " UNMANAGE_NCM_DEVICES", 0, "System");
                        RESTApiQueryUtil.getInstance().unManageDevice(ncmDeviceList.toArray(new Long[0]));
                    }
                    // Type 108 tells central to unmanage the same devices on its side and to
                    // finish the run.
                    map.put("NotificationType", MigrationConstantsCentral.DELETE_DEVICES);
                    sendData(null, map, false);
                    // Local cleanup runs only after central has been told, so a send failure
                    // leaves the logs and move state in place.
                    DeviceMigrationLogs.getInstance().moveToArchiveTable();
                    EEDeviceMoveUtil.getInstance().completeMigration();
                    EEDynamicDataMoveUtil.getInstance().completeMigration();
                    DeviceMigrationLogs.getInstance().addLog("Ending  DELETE_DEVICE_FROMPROBE", " DELETE_DEVICE_FROMPROBE", 0, "System");
                } catch (Exception e) {
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in DELETE_DEVICE_FROMPROBE", e, "DELETE_DEVICE_FROMPROBE", 0, "System");
                }
                break;
            // Last step on the target probe, sent by central's DELETE_DEVICES handling. It
            // archives the logs and closes both move utilities, and errors are logged only.
            case MigrationConstantsProbe.COMPLETE_MIGRATION_TOPROBE: {
                try {
                    DeviceMigrationLogs.getInstance().moveToArchiveTable();
                    EEDeviceMoveUtil.getInstance().completeMigration();
                    EEDynamicDataMoveUtil.getInstance().completeMigration();
                } catch (Exception e) {
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in COMPLETE_MIGRATION_TOPROBE", e, "COMPLETE_MIGRATION_TOPROBE", 0, "System");
                }
                break;
            }
            // An unknown type within 0–99 is logged and still ACKed.
            default:
                OpManagerLogger.DISTOUT.log("Wrong ID for Device Migration ", 1);
                break;
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * This method is present in the central for processing the requests come
     * from Second Probe
     */
    public Properties processMigrationConstantsCentral(HashMap map, int notificationType, String probeName) throws Exception {
        // Central side of the chain. Each case forwards the map to a probe, and most then record
        // progress through processMigrationStatusConstants, whose ACK becomes the return value.
        switch (notificationType) {
            case MigrationConstantsCentral.MOVE_DEVICE_CRITERIA_TOPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_CRITERIA_TOPROBE", " CENTRAL_MOVE_DEVICE_CRITERIA_TOPROBE", 0, "System");
                // Same archive rule as the probe side: archive when no device has completed yet.
                HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
                ArrayList<String> completedList = (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
                if (completedList == null || completedList.isEmpty()) {
                    DeviceMigrationLogs.getInstance().moveToArchiveTable();
                }
                String regionID = (String) map.get("toProbe");
                // Starts the criteria check on the target probe (toProbe), using the encrypted
                // form of the message.
                map.put("NotificationType", MigrationConstantsProbe.MOVE_DEVICE_CHECK_CRITERIA_TOPROBE);
                sendData(regionID, map, true);
                DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_MOVE_DEVICE_CRITERIA_TOPROBE", " CENTRAL_MOVE_DEVICE_CRITERIA_TOPROBE", 0, "System");
                // MESSAGE and STATUS are added after the send and are consumed by the in-progress
                // status update below. Status 2 goes with the MigrationInProgress message key.
                map.put("MESSAGE", "webclient.enterprise.Device.Migration.MigrationInProgress");
                map.put("STATUS", 2);
                EEDeviceMoveUtil.getInstance().completeMigration();
                EEDynamicDataMoveUtil.getInstance().completeMigration();
                return processMigrationStatusConstants(map, MigrationStatusConstants.UPDATE_STATUS_IN_PROGRESS, null);
            case MigrationConstantsCentral.MOVE_DEVICE_CRITERIA_FROMPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_CRITERIA_FROMPROBE", " CENTRAL_MOVE_DEVICE_CRITERIA_FROMPROBE", 0, "System");
                //connect the probe 1 here
                regionID = (String) map.get("fromProbe");
                // A null return list means the target probe rejected this batch.
                HashMap criteriaReturnList = (HashMap) map.get("Probe2CriteriaReturnList");
                if (criteriaReturnList == null) {
                    deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
                    ArrayList<String> nameList = (ArrayList<String>) deviceValues.get("DEVICE_TO_BE_PROCESSED_NAME_LIST");
                    completedList = (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
                    // With names still waiting, the source probe (fromProbe) is restarted at type
                    // 1 for the next batch. Otherwise, with completed devices, it moves to the
                    // dynamic-data step. With neither, the run ends as criteria-failed-complete
                    // and nothing is sent.
                    if (!nameList.isEmpty()) {
                        map.put("NotificationType", MigrationConstantsProbe.MOVE_DEVICE_START_FROMPROBE);
                    } else {
                        if (completedList == null || completedList.isEmpty()) {
                            return processMigrationStatusConstants(map, MigrationStatusConstants.UPDATE_STATUS_CRITERIA_FAIL_COMPLETE, null);
                        }
                        // The completed devices' pass-through ids (history keys) go with the dynamic step, as on its other routes.
                        deviceValues.putAll(DeviceMigrationUtil.getInstance().mergePassThruMaps(((HashMap) deviceValues.remove("PassThruDevicesObject")).values()));
                        map.put("NotificationType", MigrationConstantsProbe.MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE);
                    }
                    // Whichever step was chosen, the current batch is recorded as criteria-failed
                    // once the message has been sent.
                    sendData(regionID, map, false);
                    DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_MOVE_DEVICE_CRITERIA_FROMPROBE", " CENTRAL_MOVE_DEVICE_CRITERIA_FROMPROBE", 0, "System");
                    return processMigrationStatusConstants(map, MigrationStatusConstants.UPDATE_STATUS_CRITERIA_FAIL, null);
                }
                // Criteria passed, so the source probe is told to start sending devices (type 3).
                // The in-progress update records status 2 with the CriteriaSuccess message key.
                map.put("NotificationType", MigrationConstantsProbe.MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE);
                sendData(regionID, map, false);
                map.put("MESSAGE", "webclient.enterprise.Device.Migration.CriteriaSuccess");
                map.put("STATUS", 2);
                DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_MOVE_DEVICE_CRITERIA_FROMPROBE", " CENTRAL_MOVE_DEVICE_CRITERIA_FROMPROBE", 0, "System");
                return processMigrationStatusConstants(map, MigrationStatusConstants.UPDATE_STATUS_IN_PROGRESS, null);
            case MigrationConstantsCentral.MOVE_DEVICE_START_SEND_DEVICE_TOPROBE:
                try {
                    DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", " CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", 0, "System");

                    // Device rows received from the source probe go to toProbe as type 4 for
                    // conversion and insertion there.
                    regionID = (String) map.get("toProbe");
                    DataObjectUtil.getDataObject(map);
                    map.put("NotificationType", MigrationConstantsProbe.MOVE_DEVICE_START_PROCESSING_TOPROBE);
                    sendData(regionID, map, false);
                    DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", " CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", 0, "System");
                    map.put("MESSAGE", "webclient.enterprise.Device.Migration.MigrationProgress");
                    // Status 4 with the MigrationProgress message key marks the batch as being
                    // processed on the target probe.
                    map.put("STATUS", 4);
                    return processMigrationStatusConstants(map, MigrationStatusConstants.UPDATE_STATUS_IN_PROGRESS, null);
                } catch (Exception e) {
                    // Errors here are logged and the case breaks, so the caller gets a plain ACK
                    // and no status update is made.
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", e, "CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", 0, "System");
                }
                break;
            case MigrationConstantsCentral.MOVE_DEVICE_COMPLETE_PROCESSING_FAILED_TOPROBE: {
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_COMPLETE_PROCESSING_FAILED_TOPROBE", " MOVE_DEVICE_COMPLETE_PROCESSING_FAILED_TOPROBE", 0, "System");

                // The map is deep-copied through serialization so the changes below affect only
                // what is sent to the probe. The original keeps NAME, which the MIGRATION_FAIL
                // status update needs in order to mark the failed devices.
                HashMap mapClone = SerializationUtils.clone(map);
                deviceValues = (HashMap<String, Object>) mapClone.get("DeviceValues");
                // The clone is sent without the failed batch's names under NAME, so the next batch
                // starts without them.
                deviceValues.remove("NAME");
                mapClone.put("DeviceValues", deviceValues);
                // The failed batch's processed, router and resource lists are dropped, so the next
                // batch does not count them as completed.
                HashMap converterValues = (HashMap) mapClone.get("ConverterValues");
                converterValues.remove("DEVICE_PROCESSED_NAME_LIST");
                converterValues.remove("ROUTER_ID_LIST");
                converterValues.remove("RESOURCE_ID_LIST");
                ArrayList<String> nameList = (ArrayList<String>) deviceValues.get("DEVICE_TO_BE_PROCESSED_NAME_LIST");
                completedList = (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
                // Same three-way choice as a criteria failure: restart the source probe at type 1
                // for the remaining names, move to dynamic data for completed devices, or end the
                // run as failed-complete without sending.
                if (!nameList.isEmpty()) {
                    mapClone.put("NotificationType", MigrationConstantsProbe.MOVE_DEVICE_START_FROMPROBE);
                } else {
                    if (completedList.isEmpty()) {
                        return processMigrationStatusConstants(map, MigrationStatusConstants.UPDATE_STATUS_MIGRATION_FAIL_COMPLETE, null);
                    } else {
                        // PassThruDevicesObject must be present here. Its values are merged into
                        // one map and added to DeviceValues for the dynamic step.
                        HashMap completePassMap = (HashMap) deviceValues.remove("PassThruDevicesObject");
                        HashMap combinedMap = DeviceMigrationUtil.getInstance().mergePassThruMaps(completePassMap.values());
                        deviceValues.putAll(combinedMap);
                        mapClone.put("DeviceValues", deviceValues);
                        mapClone.put("NotificationType", MigrationConstantsProbe.MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE);
                    }
                }
                regionID = (String) mapClone.get("fromProbe");
                sendData(regionID, mapClone, false);
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_COMPLETE_PROCESSING_FAILED_TOPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", 0, "System");
                // Marks the current batch failed using the unmodified map. MESSAGE and STATUS are
                // not set here, so the default MigrationFailed key and status 6 are used.
                return processMigrationStatusConstants(map, MigrationStatusConstants.UPDATE_STATUS_MIGRATION_FAIL, null);
            }
            case MigrationConstantsCentral.MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", 0, "System");
                try {
                    // The status is recorded before the rows are inserted, so devices show status
                    // 2 with the MigrationCompleted key even if the insert below then fails.
                    map.put("MESSAGE", "webclient.enterprise.Device.Migration.MigrationCompleted");
                    map.put("STATUS", 2);
                    processMigrationStatusConstants(map, MigrationStatusConstants.UPDATE_STATUS_IN_PROGRESS, null);
                    // Rows are converted and inserted on the central server. On failure the batch
                    // is marked failed, with the sender's region passed as probeName.
                    map = EEDeviceMoveUtil.getInstance().convertRows(map);
                    EEDeviceMoveUtil.getInstance().insertRows(map);
                } catch (Exception e) {
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in MOVE_DEVICE_START_PROCESSING_TOPROBE", e, "MOVE_DEVICE_START_PROCESSING_TOPROBE", 0, "System");
                    return processMigrationStatusConstants(map, MigrationStatusConstants.UPDATE_STATUS_MIGRATION_FAIL, probeName);
                }
                break;

            case MigrationConstantsCentral.MOVE_DEVICE_SEND_DYNAMIC_TOPROBE:
                try {
                    DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", " CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", 0, "System");
                    // By default the dynamic batch goes to the target probe as type 7.
                    regionID = (String) map.get("toProbe");
                    HashMap obj = (HashMap) map.get("DataObjectValue");
                    // When the payload carries no DynamicObject and DynamicTableStatus equals
                    // "completed", nothing is left to move. The source probe is then told to
                    // delete its devices (type 8) instead.
                    if (obj.get("DynamicObject") == null && obj.get("DynamicTableStatus") != null && ((String) obj.get("DynamicTableStatus")).equals("completed")) {
                        regionID = (String) map.get("fromProbe");
                        map.put("NotificationType", MigrationConstantsProbe.DELETE_DEVICE_FROMPROBE);
                        sendData(regionID, map, false);
                        DeviceMigrationLogs.getInstance().addLog("sending to DELETE_DEVICE_FROMPROBE", " DELETE_DEVICE_FROMPROBE", 0, "System");
                        return processMigrationStatusConstants(map, MigrationStatusConstants.START_DYNAMIC_DATA_PROCESSING, null);
                    }
                    map.put("NotificationType", MigrationConstantsProbe.MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE);
                    DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", " CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", 0, "System");
                    sendData(regionID, map, false);
                    // Both branches record dynamic-data start after sending. That update removes
                    // DEVICE_COMPLETED_NAME_LIST from the map, so running it first would strip the
                    // list from the message.
                    return processMigrationStatusConstants(map, MigrationStatusConstants.START_DYNAMIC_DATA_PROCESSING, null);
                } catch (Exception e) {
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", e, "CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", 0, "System");
                }
                break;
            case MigrationConstantsCentral.MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE: {
                DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE", 0, "System");
                HashMap obj = (HashMap) map.get("DataObjectValue");
                String userName = (String) map.get("username");
                // Rows are inserted on central only when the batch carries a DynamicObject, so a
                // final empty batch can still report completion.
                if (obj.get("DynamicObject") != null) {
                    HashMap converterValues = (HashMap) map.get("ConverterValues");
                    HashMap obj1 = EEDynamicDataMoveUtil.getInstance().convertRows(obj, converterValues);
                    EEDynamicDataMoveUtil.getInstance().insertRows(obj1, converterValues);
                }
                regionID = (String) map.get("fromProbe");
                // A "completed" status moves the source probe to deletion (type 8) and returns at
                // once without a status update.
                if (obj.get("DynamicTableStatus") != null && ((String) obj.get("DynamicTableStatus")).equals("completed")) {
                    map.put("NotificationType", MigrationConstantsProbe.DELETE_DEVICE_FROMPROBE);
                    sendData(regionID, map, false);
                    DeviceMigrationLogs.getInstance().addLog("Calling  DELETE_DEVICE_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE", 0, "System");
                    return EEFrameworkUtil.sendACKResponse();
                }
                // Otherwise type 6 goes back to fromProbe so that it runs sendDynamicRows again.
                map.put("NotificationType", MigrationConstantsProbe.MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE);
                sendData(regionID, map, false);
                DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE", 0, "System");
                break;
            }
            case MigrationConstantsCentral.DELETE_DEVICES:
                try {
                    DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_DELETE_DEVICES", " CENTRAL_DELETE_DEVICES", 0, "System");
                    regionID = (String) map.get("toProbe");
                    // Central sets each completed device to unmanaged in the same way the source
                    // probe does, and also handles the optional router list. No NCM resource list
                    // is handled here.
                    ArrayList data = (ArrayList) ((HashMap) map.get("DeviceValues")).get("DEVICE_COMPLETED_NAME_LIST");
                    for (Object mo : data) {
                        String moName = (String) mo;
                        APIUtil.getInstance().setManaged(null, moName, "Device", false);
                    }
                    ArrayList nfaDeviceList = (ArrayList) ((HashMap) map.get("DeviceValues")).get("ROUTER_ID_COMPLETED_LIST");
                    if (nfaDeviceList != null && !nfaDeviceList.isEmpty()) {
                        DeviceMigrationLogs.getInstance().addLog("Unmanaging NFA devices with ids " + nfaDeviceList, " UNMANAGE_NFA_DEVICES", 0, "System");
                        new DefaultUtils().unmanageRouters(nfaDeviceList, "license.UnManagedAccessPoints.device.migration", "license.UnManagedInterfaces.device.migration");
                    }
                    // Type 9 closes the run on the target probe, and central's own archive and
                    // cleanup follow the send.
                    map.put("NotificationType", MigrationConstantsProbe.COMPLETE_MIGRATION_TOPROBE);
                    sendData(regionID, map, false);
                    DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_DELETE_DEVICES", " CENTRAL_DELETE_DEVICES", 0, "System");
                    DeviceMigrationLogs.getInstance().moveToArchiveTable();
                    EEDeviceMoveUtil.getInstance().completeMigration();
                    EEDynamicDataMoveUtil.getInstance().completeMigration();
                    // The final update marks every completed device with status 8 and the
                    // DynamicData.Completed message key.
                    return processMigrationStatusConstants(map, MigrationStatusConstants.COMPLETE_DEVICE_PROCESSING, probeName);
                } catch (Exception e) {
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in CENTRAL_DELETE_DEVICES", e, "CENTRAL_DELETE_DEVICES", 0, "System");
                }
                break;
            default:
                OpManagerLogger.DISTOUT.log("Wrong ID for Device Migration ", 1);
                break;
        }
        // Reached after an unknown type or after a case that caught its own exception.
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * Applies one status transition to DeviceMigrationStatus and the task audit. It reads NAME,
     * MESSAGE and STATUS from the map, and most cases remove them so that one call consumes them.
     * Every path returns a plain ACK.
     */
    public Properties processMigrationStatusConstants(HashMap map, int notificationType, String probeName) throws Exception {
        // Read for the audit calls. If the value is not a Long, the cast fails before any case
        // runs.
        Long processToken = (Long) map.get("PROCESS_TOKEN");
        switch (notificationType) {
            case MigrationStatusConstants.UPDATE_STATUS_IN_PROGRESS: {
                HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
                // NAME is read and left in the map, because the map may still be used for a later
                // update. STATUS must be present, since unboxing a missing value throws.
                ArrayList<String> currentNameList = (ArrayList<String>) deviceValues.get("NAME");
                String statusMsg = (String) map.remove("MESSAGE");
                int status = (int) map.remove("STATUS");
                // Progress updates pass -1 as the time. The terminal outcomes below pass the
                // current time in milliseconds.
                DeviceMigrationStatus.getInstance().updateStatus(currentNameList, status, statusMsg,-1l);
                break;
            }
            case MigrationStatusConstants.UPDATE_STATUS_MIGRATION_SUCCESS: {
                HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
                // Removing NAME stops the same names from being counted again by a later update on
                // this map. A null list skips both the audit and the status write.
                ArrayList<String> currentNameList = (ArrayList<String>) deviceValues.remove("NAME");
                if (currentNameList != null) {
                    // On success the names go in the third argument of updateTaskAudit. The
                    // failure cases put them in the fourth argument and pass null as the third.
                    AuditTaskHandler.getInstance().updateTaskAudit(processToken, 2, currentNameList, null);
                    DeviceMigrationStatus.getInstance().updateStatus(currentNameList, 5, "webclient.enterprise.Device.Migration.MigrationSuccess",System.currentTimeMillis());
                }
                break;
            }
            case MigrationStatusConstants.UPDATE_STATUS_MIGRATION_FAIL_COMPLETE:
            // Both failure types audit the names as failed. When no MESSAGE was supplied, status 6
            // is written with a type-specific key, and only FAIL_COMPLETE also ends the run
            // through completeMigation.
            case MigrationStatusConstants.UPDATE_STATUS_MIGRATION_FAIL: {
                HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
                ArrayList<String> currentNameList = (ArrayList<String>) deviceValues.remove("NAME");
                String statusMsg = (String) map.remove("MESSAGE");
                Integer status = (Integer) map.remove("STATUS");
                if (currentNameList != null) {
                    AuditTaskHandler.getInstance().updateTaskAudit(processToken, 2, null, currentNameList);
                    if (statusMsg == null) {
                        if (notificationType == MigrationStatusConstants.UPDATE_STATUS_MIGRATION_FAIL) {
                            DeviceMigrationStatus.getInstance().updateStatus(currentNameList, 6, "webclient.enterprise.Device.Migration.MigrationFailed",System.currentTimeMillis());
                        } else if (notificationType == MigrationStatusConstants.UPDATE_STATUS_MIGRATION_FAIL_COMPLETE) {
                            DeviceMigrationStatus.getInstance().updateStatus(currentNameList, 6, "webclient.enterprise.Device.Migration.MigrationFailed.Complete",System.currentTimeMillis());
                            DeviceMigrationStatus.getInstance().completeMigation();
                        }
                    } else {
                        // A caller-supplied MESSAGE and STATUS replace the defaults. A null STATUS
                        // here would fail when unboxed by updateStatus if that takes an int.
                        DeviceMigrationStatus.getInstance().updateStatus(currentNameList, status, statusMsg,System.currentTimeMillis());
                    }
                }
                break;
            }
            case MigrationStatusConstants.ADD_LOGS_TO_CENTRAL: {
                // Stores the log rows a probe sent, tagged with the sender's region ID taken from
                // setRequest.
                DeviceMigrationLogs.getInstance().addDBEntry((Vector) map.get("ROW_LIST"), probeName);
                break;
            }
            case MigrationStatusConstants.UPDATE_STATUS_CRITERIA_FAIL_COMPLETE:
            case MigrationStatusConstants.UPDATE_STATUS_CRITERIA_FAIL: {
                HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
                ArrayList<String> currentNameList = (ArrayList<String>) deviceValues.remove("NAME");
                String statusMsg = (String) map.remove("MESSAGE");
                Integer status = (Integer) map.remove("STATUS");
                if (currentNameList != null) {
                    // Criteria failures always use status 3 and ignore any MESSAGE or STATUS they
                    // remove. Only CRITERIA_FAIL_COMPLETE ends the run.
                    AuditTaskHandler.getInstance().updateTaskAudit(processToken, 2, null, currentNameList);
                    if (notificationType == MigrationStatusConstants.UPDATE_STATUS_CRITERIA_FAIL) {
                        DeviceMigrationStatus.getInstance().updateStatus(currentNameList, 3, "webclient.enterprise.Device.Migration.CriteriaFailed",System.currentTimeMillis());
                    } else if (notificationType == MigrationStatusConstants.UPDATE_STATUS_CRITERIA_FAIL_COMPLETE) {
                        DeviceMigrationStatus.getInstance().updateStatus(currentNameList, 3, "webclient.enterprise.Device.Migration.CriteriaFailed.Complete",System.currentTimeMillis());
                        DeviceMigrationStatus.getInstance().completeMigation();
                    }
                }
                break;
            }
            case MigrationStatusConstants.START_DYNAMIC_DATA_PROCESSING: {
                HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
                // Marks every completed device with status 7 and removes the list from the map, so
                // callers must send the map before calling this.
                ArrayList<String> completedNameList = (ArrayList<String>) deviceValues.remove("DEVICE_COMPLETED_NAME_LIST");
                DeviceMigrationStatus.getInstance().updateStatus(completedNameList, 7, "webclient.enterprise.Device.Migration.DynamicData.Start",-1l);
                break;
            }
            case MigrationStatusConstants.COMPLETE_DEVICE_PROCESSING: {
                HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
                // Marks every completed device with status 8 and removes the list. It is called
                // only after the final probe message has been sent.
                ArrayList<String> completedNameList = (ArrayList<String>) deviceValues.remove("DEVICE_COMPLETED_NAME_LIST");
                DeviceMigrationStatus.getInstance().updateStatus(completedNameList, 8, "webclient.enterprise.Device.Migration.DynamicData.Completed",-1l);
                break;
            }
            default:
                OpManagerLogger.DISTOUT.log("Wrong ID for Device Migration ", 1);
                break;
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * Both paths are made canonical, which resolves ".", ".." and symbolic links. The target must
     * then start with the base followed by a separator. For example, output/42 passes, output/../x
     * becomes a path outside output and fails, and a sibling such as output2 fails because of the
     * separator. The base folder itself does not count as inside.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Module ID 7 is used both for registration in the constructor and for every outgoing send, so
     * both sides of the conversation must agree on it.
     */
    @Override
    public int getModuleID() {
        return 7;
    }

    /**
     * Nothing is released on shutdown, and the registration made in the constructor is left in
     * place.
     */
    @Override
    public void shutDown() {

    }

}
