/*
 * Keeps device records, config versions and related per-device tables in step between a central
 * server (server role 1) and its probes (role 2), using messages on module 2610. setRequest reads
 * each incoming message's OperationType. Except for unmanage requests, it hands the work to one
 * shared single-thread executor, so sync tasks run one after another in the order they were
 * submitted. A device sync is a round trip: central sends per-table id lists, the probe answers
 * with devices to delete and rows to add, central applies them and sends config id lists, and the
 * probe answers with config rows. The probe-side syncDisable flag builds up across both phases and
 * is published as the schedule status when the config phase ends.
 */
package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.UserStatisticsTracker;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.NCMCleanupUtil;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.ncm.common.NCMEESettingsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMEEDeviceSyncListener implements ModuleListener
{
    private static final Logger LOGGER = Logger.getLogger(NCMEEDeviceSyncListener.class.getName());

    /**
     * These string keys name entries of the notification map. The handlers also read several of
     * the same keys as literals, such as "OperationType", "AdditionalParameters" and "DataObject",
     * so a constant's value must stay equal to the literal used elsewhere.
     */
    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String RESOURCE_OBJECT_STRING = "ResourceObject";
    public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";
    public static final String DEVICE_SYNC_SCHEDULE_UPDATE_STRING = "UPDATE_NCMEE_SYNC_DEVICE_SCHEDULE";
    public static final String DEVICE_SYNC_SCHEDULE_STATUS_STRING = "DEVICE_SYNC_SCHEDULE_STATUS_STRING";
    public static final String DATA_OBJECT_STRING = "DataObject";
    public static final String CONFIG_FILE_OBJECT = "ConfigDataObject";
    public static final String CONFIG_RESOURCE_OBJECT = "ConfigResourceDataObject";
    private static final String PRIMARY_RESOURCE_OBJECT = "PrimaryResourceObject";
    private static final String SECONDARY_RESOURCE_OBJECT = "SecResourceObject";
    private static final String TERITIARY_RESOURCE_OBJECT = "TerResourceObject";
    private static final String TETRA_RESOURCE_OBJECT = "TetraResourceObject";
    /**
     * On central, the presence of this key marks a probe reply that carries config rows. The rows
     * are added only when its boolean value is true.
     */
    private static final String CONFIGURATION_PARAMS_STRING = "ConfigurationParamsString";
    private static final String PRIMARY_CONFIG_OBJECT = "PrimaryConfigObject";
    private static final String SECONDARY_CONFIG_OBJECT = "SecondaryConfigObject";
    /**
     * Probe-side flag that means no mismatch has been found in the current sync round. The
     * resource phase resets it to true, and any non-empty difference in that phase or in the
     * config phase that follows clears it. Executor tasks run on one thread, so the config phase
     * sees what the resource phase left here. The config phase then publishes !syncDisable as the
     * schedule status.
     */
    private boolean syncDisable = true;
    public static final String VERSION_IDS = "VERSION_IDS";
    public static final String TO_BE_EXCLUDED = "TO_BE_EXCLUDED";
    /**
     * These codes match the literal case labels in setRequest: 4 is device sync, 5 custom column
     * sync, 6 system details, 7 post-migration tables, 18 unmanage and 100 version cleanup.
     */
    public static final int OPERATION_SYNC_DEVICES = 4;
    public static final int OPERATION_SYNC_RES_CUST_COLUMN = 5;
    public static final int OPERATION_SYNC_SYSTEM_DETAILS = 6;
    public static final int OPERATION_UNMANAGE_DEVICES = 18;
    public static final int SYNC_POST_MIGRATION_TABLES = 7;
    public static final int OPERATION_VERSION_CLEANUP = 100;
    public static final String PROBE_NAME_STRING = "ProbeName";

    private static final String EOLEOS_RESOURCE_OBJECT = "EOLEOSResourceObject";
    private static final String FIRMWARE_RES_OBJECT = "FirmwareResObj";
    /**
     * Lazily created singleton. It is volatile so that the unlocked read in getInstance sees a
     * fully built object. shutDown clears it, so the next getInstance builds and registers a fresh
     * listener.
     */
    private static volatile NCMEEDeviceSyncListener instance = null;

    private static volatile ScheduledThreadPoolExecutor executor;

    static {
        // A single worker thread means tasks queued by setRequest never overlap and run in submit
        // order. This is why the handlers can share syncDisable without locking.
        NCMEEDeviceSyncListener.executor = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * Construction performs registration, so obtaining the object through getInstance is what
     * subscribes it to module 2610 messages.
     */
    private NCMEEDeviceSyncListener() {
        this.registerForResponse();
    }

    /**
     * Double-checked locking. The first null check keeps later calls lock-free. The second check
     * inside the lock stops two first callers racing to each build, and each register, a listener.
     */
    public static NCMEEDeviceSyncListener getInstance() {
        if (instance == null) {
            synchronized (NCMEEDeviceSyncListener.class) {
                instance = ((instance == null) ? new NCMEEDeviceSyncListener() : instance);
            }
        }
        return instance;
    }

    /**
     * Registers with SPPNOCHandler on role 1 and with NOCServerCommAPI on role 2, and only when
     * NCMEEUtil reports a valid installation. Any other role, or an invalid installation, leaves
     * the listener unregistered, so it receives no messages. A failure here is printed rather than
     * rethrown, so construction still completes.
     */
    private void registerForResponse() {
        try {
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(2610, this);
            }
            else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(2610, this);
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for every module message. When the sender's region id is present, it is copied
     * into the map as "regionId" before dispatch, because central-side handlers use it as the
     * probe name. The ACK is returned at once, before queued tasks run, so the caller never sees
     * their outcome. A missing OperationType fails on unboxing, and an unknown value only produces
     * the ACK.
     */
    @Override
    public Properties setRequest(final DataObject dataObject) {
        final HashMap<String, Object> notifyMap = (HashMap<String, Object>)dataObject.getObjectData();
        final String regionId = dataObject.getRegionID();
        if (regionId != null) {
            notifyMap.put("regionId", regionId);
        }
        final int operationType = (int)notifyMap.get("OperationType");
        switch (operationType) {
            case 100: {
                // Version cleanup is acted on only on role 1. On any other role the message is
                // acknowledged and dropped.
                if (NmsUtil.getServerRole() == 1) {
                    submitTask(() -> this.handleVersionCleanup(notifyMap));
                    break;
                }
                break;
            }
            // Unmanage runs on the caller's thread, not the executor, so it can overlap with
            // queued tasks. On role 1 the same data object is first forwarded to the probe named
            // by ProbeName and then also applied locally.
            case 18: {
                if (NmsUtil.getServerRole() == 1) {
                    NCMEESettingsListener.distributeData(dataObject, (String)notifyMap.get("ProbeName"), 2610);
                }
                this.handleUnmanageDevicesNoNCMLicApplied(notifyMap);
                break;
            }
            // Every device-sync message, whether it starts a round, is a probe reply or is a
            // central request, goes through the same handler on the single worker thread.
            case 4: {
                submitTask(() -> this.handleSyncDevice(notifyMap));
                break;
            }
            case 5: {
                submitTask(() -> this.handleResourceCustColSync(notifyMap));
                break;
            }
            case 6: {
                submitTask(() -> this.handleSystemDetailsSync(notifyMap));
                break;
            }

            case 7: {
                submitTask(()-> this.syncPostMigrationTables(notifyMap));
                break;
            }

        }
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * execute can throw, for example by rejecting work once the executor no longer accepts tasks.
     * The exception is logged so that setRequest still returns its ACK.
     */
    private static void submitTask(final Runnable task) {
        try {
            NCMEEDeviceSyncListener.executor.execute(task);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to submit task to executor", e);
        }
    }

    /**
     * AdditionalParameters here carries the list of resource ids. That list, true and -1 are
     * passed unchanged to noNCMLicenseApplied. Failures are printed and the caller is not told.
     */
    private void handleUnmanageDevicesNoNCMLicApplied(final HashMap<String, Object> notifyMap) {
        try {
            ArrayList<Long> resIDs = (ArrayList)notifyMap.get("AdditionalParameters");
            RESTApiQueryUtil.getInstance().noNCMLicenseApplied(resIDs, true, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes config versions from the central database for one probe. When TO_BE_EXCLUDED is
     * false, the given ids are the ones deleted. When it is true, they are the ones kept and every
     * other version the probe owns is deleted. Example: the probe owns [10,11,12,13] and
     * VERSION_IDS is [11,13]; true deletes [10,12], false deletes [11,13]. Any failure, including
     * a missing flag, is logged and the method stops.
     */
    private void handleVersionCleanup(final HashMap<String, Object> notifyMap) {
        try {
            final List<Long> versiondIds = (List<Long>)notifyMap.get("VERSION_IDS");
            final boolean toBeExcluded = (boolean)notifyMap.get("TO_BE_EXCLUDED");
            final String probeName = (String)notifyMap.get("ProbeName");

            LOGGER.severe("!!!!! Version Cleanup Request Received in CENTRAL DB for the probe :::::: " +probeName+" with version Ids :::::: " + versiondIds + " toBeExcluded :::::: "+toBeExcluded);
            if (!toBeExcluded) {
                LOGGER.severe("!!!!! Going to delete config versions from CENTRAL DB :::::: "+versiondIds);
                NCMCleanupUtil.getInstance().deleteVersions((ArrayList<Long>)versiondIds);
            } else {
                // The list returned by getObjectsForProbe is changed in place by removeAll and
                // then cast to ArrayList for deleteVersions, so it has to be a mutable ArrayList.
                List probeSpecificAllVersionIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, "NCMVersion", "VERSION_ID");
                LOGGER.severe("!!!!! Total Version Ids available for the probe :::::: " + probeName+" in CENTRAL DB is :::::: "+probeSpecificAllVersionIds.size());
                probeSpecificAllVersionIds.removeAll(versiondIds);
                LOGGER.severe("!!!!! Going to delete config versions from CENTRAL DB :::::: "+probeSpecificAllVersionIds);
                NCMCleanupUtil.getInstance().deleteVersions((ArrayList<Long>)probeSpecificAllVersionIds);
            }
        } catch (final Exception e) {
            LOGGER.severe("!!!! Exception during version cleanup"+e.getMessage());
        }
    }

    /**
     * Drives both ends of the device-sync round trip; the branch depends on server role and on
     * which keys the message carries. On central, a message with neither ResourceObject nor
     * ConfigurationParamsString starts a round. A ConfigurationParamsString message carries config
     * rows to add. Any other message is the probe's resource reply. On the probe, a map with
     * CONFIG_FILE_UPDATE asks for config rows, and anything else asks for resource rows. Both ends
     * use the table arrays below, so a table added to an array is listed by central and fetched by
     * the probe.
     */
    private void handleSyncDevice(final HashMap<String, Object> notifyMap) {
        // Per-device state tables keyed by RESOURCEID. Central sends its ids for each table, and
        // the probe returns rows from all of them merged into one "DataObject" group.
        final String[] resourceIdTableList = { "NCMManagedStateHolder", "NCMCredentialValidity", "NCMBaseRunningConflict",
                "NCMResourcesConfConflict", "NCMResourceStateHolder", "NCMSyslogTrackingState",
                "NCMBackupStateHolder", "DEVICERESTCREDSTATUS", "NCMOperationStateHolder", "NCMPCIReviewStateHolder",
                "NCMResourceCompStatus", "NCMDeviceSysoidMapping", "NCMResourceCustomColumn", "NCMTagResource" };
        final String[] primaryResList = {"NCMResource", "NCMResourcesinfo"};
        // Tables keyed by VERSION_ID, used only in the config phase.
        final String[] versionTableList = { "NCMConfigFileBaselineVersion", "NCMConfigFileVersion", "NCMConfigFileVersionLabel" };
        //EOL EOS Syncer
        final String[] eolList = {"NCMDeviceEolStatus"};

        // Firmware tables travel as their own group so that a failure adding them on central is
        // logged on its own and does not stop the other adds.
        final String[] firmwareTables = {"VULNERABLEDEVICES", "NCMFirmVulDeviceSeverityHolder", "NCMResourceFirmwareHistory",
                "NCMFVResourceStatus"};

        String probeName = null;
        try {
            if (NmsUtil.getServerRole() == 1) {
                // On central the sender's region id is the probe name. It scopes every id lookup
                // below and is also the address for the reply.
                probeName = (String)notifyMap.get("regionId");

                // A message with no payload keys starts a round. Central lists, for each table,
                // the ids it holds for this probe and sends the lists to the probe.
                if ( !notifyMap.containsKey(RESOURCE_OBJECT_STRING) && !notifyMap.containsKey(CONFIGURATION_PARAMS_STRING)) {

                    final Map resourcesMap = new HashMap();
                    for (final String tableName : resourceIdTableList) {
                        // Each entry maps a table name to the ids central holds for that probe.
                        // The probe reads each list back by the same table name.
                        final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "RESOURCEID");
                        resourcesMap.put(tableName, resourceIds);
                    }
                    /*
                    Firmware related
                     */
                    for (final String tableName : firmwareTables) {
                        final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "RESOURCEID");
                        resourcesMap.put(tableName, resourceIds);
                    }

                    //EOL EOS Sync code

                    for (final String tableName : eolList) {
                        final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "RESOURCEID");
                        resourcesMap.put(tableName, resourceIds);
                    }
                    //EOL EOS Sync code ends

                    for (final String tableName : primaryResList) {
                        final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "RESOURCEID");
                        resourcesMap.put(tableName, resourceIds);
                    }
                    // ManagedObject ids come from getResourceIds by NAME rather than from the
                    // probe-scoped lookup used for the other tables.
                    resourcesMap.put("ManagedObject", RESTApiQueryUtil.getInstance().getResourceIds("ManagedObject", "NAME"));
                    LOGGER.log(Level.FINER, "!!!! Calculated ResourceList for the Probe :: " + probeName + " is ::::: " + resourcesMap);
                    final HashMap<String, Object> distributeData = new HashMap<String, Object>();
                    distributeData.put("OperationType", 4);
                    distributeData.put("AdditionalParameters", resourcesMap);
                    final DataObject dataObj = DataObjectUtil.getDataObject(distributeData);
                    // Sent back to the same probe on module 2610. The map has no
                    // CONFIG_FILE_UPDATE, so the probe runs its resource phase.
                    ITOMEEDataTransfer.getInstance().sendData(probeName, dataObj, 2610);

                }


                else {
                    // The presence of the key alone selects this branch. When its value is false,
                    // nothing is added and no further message is sent, which ends the round.
                    if (notifyMap.containsKey(CONFIGURATION_PARAMS_STRING)) {

                        boolean configFileUpdate = (boolean)notifyMap.get(CONFIGURATION_PARAMS_STRING);
                        if (configFileUpdate) {
                            /*
                            * When the source is from probe and
                            * config data
                            * --------------------------------
                             */
                            LOGGER.log(Level.SEVERE, "!!!!! Going To  ADD The Missing Configurations From Probe to Central !!!!! ");
                            // Primary objects carry NCMConfigFile rows or NCMVersion rows, the
                            // latter sent in batches by transferNCMVersionDetails. Secondary
                            // objects carry the version and mapping tables.
                            final com.adventnet.persistence.DataObject primaryConfigObj = (com.adventnet.persistence.DataObject) notifyMap.get(PRIMARY_CONFIG_OBJECT);
                            final com.adventnet.persistence.DataObject secConfigObj = (com.adventnet.persistence.DataObject) notifyMap.get(SECONDARY_CONFIG_OBJECT);
                            LOGGER.log(Level.FINER, "!!!!! Primary Config Dobj: " + primaryConfigObj);
                            LOGGER.log(Level.FINER, "!!!!! Secondary Config Dobj: " + secConfigObj);
                            // The primary object is added before the secondary one. An absent or
                            // empty object is skipped.
                            if (primaryConfigObj != null && !primaryConfigObj.isEmpty()) {
                                DataAccess.add(primaryConfigObj);
                            }
                            if (secConfigObj != null && !secConfigObj.isEmpty()) {
                                DataAccess.add(secConfigObj);
                            }
                            LOGGER.log(Level.SEVERE, "!!!! Missing Configuration , if found are added to the Central For the Probe :: " + probeName);
                        }
                    }
                    else {
                        /*
                        * If the source is from probe to central, delete or add non-available resource details
                        * ----------------------------------------------------
                         */

                        LOGGER.log(Level.SEVERE, "!!!!! Going To Delete OR ADD The Missing Devices From Central !!!!! ");
                        // Probe reply for the resource phase: up to seven row groups plus the
                        // delete request. Deletion runs first, so ids central held that the probe
                        // lacks are removed before the probe's rows are added.
                        final com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)notifyMap.get("DataObject");
                        final com.adventnet.persistence.DataObject firmwareDObj = (com.adventnet.persistence.DataObject)notifyMap.get(FIRMWARE_RES_OBJECT);
                        final com.adventnet.persistence.DataObject eolEosResObj = (com.adventnet.persistence.DataObject) notifyMap.get(EOLEOS_RESOURCE_OBJECT);
                        final com.adventnet.persistence.DataObject primaryResObj = (com.adventnet.persistence.DataObject)notifyMap.get(PRIMARY_RESOURCE_OBJECT);
                        final com.adventnet.persistence.DataObject secResObj = (com.adventnet.persistence.DataObject)notifyMap.get(SECONDARY_RESOURCE_OBJECT);
                        final com.adventnet.persistence.DataObject terResObj = (com.adventnet.persistence.DataObject)notifyMap.get(TERITIARY_RESOURCE_OBJECT);
                        final com.adventnet.persistence.DataObject tetraResObj = (com.adventnet.persistence.DataObject)notifyMap.get(TETRA_RESOURCE_OBJECT);
                        // handleDeleteDevice reads ResourceObject and AdditionalParameters from
                        // this same map.
                        this.handleDeleteDevice(notifyMap);
                        probeName = (String)notifyMap.get("regionId");
                        LOGGER.log(Level.SEVERE, "!!!! Devices from the probe: " + probeName + " are deleted from Central");
                        try {
                            // Adds run in a fixed order: primary, secondary, NCMResource
                            // (tertiary), NCMResourcesinfo (tetra), then the merged state-table
                            // object. If any of these five adds throws, control jumps to the outer
                            // catch and the remaining adds are skipped. The probe-map update and
                            // the config request below still run.
                            if (primaryResObj != null && !primaryResObj.isEmpty()) {
                                DataAccess.add(primaryResObj);
                            }
                            if (secResObj != null && !secResObj.isEmpty()) {
                                DataAccess.add(secResObj);
                            }
                            if (terResObj != null && !terResObj.isEmpty()) {
                                DataAccess.add(terResObj);
                            }
                            if (tetraResObj != null && !tetraResObj.isEmpty()) {
                                DataAccess.add(tetraResObj);
                            }
                            if (dObj != null && !dObj.isEmpty()) {
                                DataAccess.add(dObj);
                            }
                            // EOL EOS SYNC code A
                            try {
                                // When add throws, the same EOL/EOS object is written with update
                                // instead. If the update also throws, the outer catch handles it.
                                if (eolEosResObj != null && !eolEosResObj.isEmpty()) {
                                    DataAccess.add(eolEosResObj);
                                }
                            } catch (Exception failed) {
                                LOGGER.log(Level.SEVERE, "@@@ Exception in adding EOL/EOS details for missing resource to Central", failed);
                                DataAccess.update(eolEosResObj);
                            }
                            //EOL EOS SYNC CODE B
                            //Firmware Sync Code
                            try {
                                // Firmware rows are added last. A failure here is only logged, so
                                // it never blocks the rest of the round.
                                if (firmwareDObj != null && !firmwareDObj.isEmpty()) {
                                    DataAccess.add(firmwareDObj);
                                }
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "@@@ Exception in adding Firmware Vulnerability details for missing resource to Central", ex);
                            }

                            //Firmware sync Code B

                        }
                        catch (final Exception e) {
                            LOGGER.log(Level.SEVERE, "@@@ Exception in adding missing resource to Central", e);
                        }
                        LOGGER.log(Level.SEVERE, "!!!! Missing Devices, if found are, added in Central For the Probe :: " + probeName);
                        // Each NCMResource row the probe sent is recorded against this probe,
                        // keyed by its id converted to a string.
                        if (terResObj != null && !terResObj.isEmpty() && terResObj.containsTable("NCMResource")) {
                            final Iterator ncmRows = terResObj.getRows("NCMResource");
                            while (ncmRows.hasNext()) {
                                final Row ncmRow = (Row)ncmRows.next();
                                final long resourceId = (long)ncmRow.get("RESOURCEID");
                                NCMEEUtil.getInstance().addDeviceToProbeMap(String.valueOf(resourceId), probeName);
                            }
                        }
                        // Second phase begins: central lists its config ids for the probe by table
                        // name. The NCMConfigFile-family tables are listed by FILE_ID and the
                        // version tables by VERSION_ID.
                        final Map configMap = new HashMap();
                        for (final String tableName : versionTableList) {
                            final List resourceIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, tableName, "VERSION_ID");
                            configMap.put(tableName, resourceIds);
                        }
                        List versionIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, "NCMVersion", "VERSION_ID");
                        configMap.put("NCMVersion", versionIds);
                        List fileIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, "NCMConfigFile", "FILE_ID");
                        configMap.put("NCMConfigFile", fileIds);
                        fileIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, "NCMConfigFileMaxVersion", "FILE_ID");
                        configMap.put("NCMConfigFileMaxVersion", fileIds);
                        fileIds = NCMEEUtil.getInstance().getObjectsForProbe(probeName, "NCMResourceConfigFile", "FILE_ID");
                        configMap.put("NCMResourceConfigFile", fileIds);
                        // The value is the string "true", not a Boolean. The probe first tests
                        // that the key is present and then compares the value with equals("true").
                        configMap.put("CONFIG_FILE_UPDATE", "true");
                        LOGGER.log(Level.FINER, "!!! Calculated configMap for the Probe :: " + probeName + " is ::::: " + configMap);
                        final HashMap<String, Object> distributeData = new HashMap<String, Object>();
                        distributeData.put("OperationType", 4);
                        distributeData.put("AdditionalParameters", configMap);
                        final DataObject dataObj = DataObjectUtil.getDataObject(distributeData);
                        ITOMEEDataTransfer.getInstance().sendData(probeName, dataObj, 2610);
                        LOGGER.log(Level.SEVERE, "!!!! Data Is Being Sent From CENTRAL TO PROBE !!!!");
                    }
                }
            }
            else {
                // Probe side: AdditionalParameters holds central's map from table name to id list,
                // or the config map when CONFIG_FILE_UPDATE is present.
                LOGGER.log(Level.SEVERE, "!!!! Resource Details Received From Central Server !!!! ");
                final List<Long> toDeleteResourceIds = new ArrayList<Long>();
                final Map resourceDetailsFromCentral = (Map)notifyMap.get("AdditionalParameters");
                // A CONFIG_FILE_UPDATE value other than "true" does nothing and sends no reply.
                if (resourceDetailsFromCentral.containsKey("CONFIG_FILE_UPDATE")) {
                    final String configFileUpdate = (String) resourceDetailsFromCentral.get("CONFIG_FILE_UPDATE");
                    if (configFileUpdate.equals("true")) {
                        /*
                        * If the source is from central then get missing configuration details
                         */
                        com.adventnet.persistence.DataObject primaryConfigObject = new WritableDataObject();
                        com.adventnet.persistence.DataObject secConfigObject = new WritableDataObject();

                        // Version ids the probe has but central did not list are found by removing
                        // central's ids from the probe's full list. remove receives a boxed Long,
                        // so Java picks the Object overload rather than remove-by-index. Example:
                        // probe [5,6,7] and central [5,7] leave [6].
                        final List<Long> versionList = (List<Long>)resourceDetailsFromCentral.get("NCMVersion");
                        final List<Object> toAddVersionId = RESTApiQueryUtil.getInstance().getResourceIds("NCMVersion", "VERSION_ID");
                        if (versionList != null) {
                            for (final long versionId : versionList) {
                                if (toAddVersionId.contains(versionId)) {
                                    toAddVersionId.remove(versionId);
                                }
                            }
                        }
                        // A non-empty version list from central clears syncDisable whatever the
                        // subtraction left.
                        if (this.syncDisable && !versionList.isEmpty()) {
                            this.syncDisable = false;
                        }
                        // Missing NCMVersion rows reach central in separate messages of at most
                        // ten ids each, sent before the remaining config rows.
                        this.transferNCMVersionDetails(toAddVersionId);

                        // Each table's rows come from getDataObjectForResourceIds for the id list
                        // central sent. The first non-empty result becomes the accumulator and
                        // later results are merged into it. NCMConfigFile rows form the primary
                        // object and the other tables form the secondary object, matching
                        // central's add order.
                        com.adventnet.persistence.DataObject tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMConfigFile", "FILE_ID", (List)resourceDetailsFromCentral.get("NCMConfigFile"));
                        if (tempObj != null && !tempObj.isEmpty()) {
                            if (primaryConfigObject.isEmpty()) {
                                primaryConfigObject = tempObj;
                            }
                            else {
                                primaryConfigObject.merge(tempObj);
                            }
                        }
                        for (final String tableName : versionTableList) {
                            tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName, "VERSION_ID", (List) resourceDetailsFromCentral.get(tableName));
                            if (tempObj != null && !tempObj.isEmpty()) {
                                if (secConfigObject.isEmpty()) {
                                    secConfigObject = tempObj;
                                }
                                else {
                                    secConfigObject.merge(tempObj);
                                }
                            }
                        }
                        tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMConfigFileMaxVersion", "FILE_ID", (List) resourceDetailsFromCentral.get("NCMConfigFileMaxVersion"));
                        if (tempObj != null && !tempObj.isEmpty()) {
                            if (secConfigObject.isEmpty()) {
                                secConfigObject = tempObj;
                            }
                            else {
                                secConfigObject.merge(tempObj);
                            }
                        }
                        tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMResourceConfigFile", "FILE_ID", (List) resourceDetailsFromCentral.get("NCMResourceConfigFile"));
                        if (tempObj != null && !tempObj.isEmpty()) {
                            if (secConfigObject.isEmpty()) {
                                secConfigObject = tempObj;
                            }
                            else {
                                secConfigObject.merge(tempObj);
                            }
                        }
                        // The reply reuses OperationType 4 with ConfigurationParamsString set to
                        // true, which routes it to central's config-add branch.
                        final HashMap<String, Object> sendToCentralMap = new HashMap<String, Object>();
                        sendToCentralMap.put("OperationType", 4);
                        // Each non-empty object clears syncDisable and is put in the reply under
                        // its own key. Empty objects are left out, so central finds the key absent
                        // and skips that add.
                        if (primaryConfigObject != null) {
                            if (this.syncDisable && !primaryConfigObject.isEmpty()) {
                                this.syncDisable = false;
                            }
                            if (!primaryConfigObject.isEmpty()) {
                                sendToCentralMap.put(PRIMARY_CONFIG_OBJECT, primaryConfigObject);
                            }
                        }
                        if (secConfigObject != null) {
                            if (this.syncDisable && !secConfigObject.isEmpty()) {
                                this.syncDisable = false;
                            }
                            if (!secConfigObject.isEmpty()) {
                                sendToCentralMap.put(SECONDARY_CONFIG_OBJECT, secConfigObject);
                            }
                        }
                        // When neither phase found a mismatch, the disabled-schedule statistic is
                        // set to the running issue count. Otherwise the issue count goes up by
                        // one. Example: with an issue count of 3 and a clean round,
                        // ncmee_sync_sch_dis_iss_nos becomes 3.
                        if (this.syncDisable) {
                            UserStatisticsTracker.getInstance().updateNCMClientStatistics("ncmee_sync_sch_dis_iss_nos", UserStatisticsTracker.getInstance().getNCMClientStatistics("ncmee_sync_issue_nos"));
                            LOGGER.log(Level.SEVERE, "### Device Sync schedule disabled after there is no mismatch");
                        }
                        else {
                            UserStatisticsTracker.getInstance().addOrIncrementNCMClientStatistics("ncmee_sync_issue_nos");
                        }
                        // Stored as the string "true" when a mismatch was found and "false"
                        // otherwise. The literal key is equal to
                        // DEVICE_SYNC_SCHEDULE_STATUS_STRING.
                        SystemProperties.getInstance().put("DEVICE_SYNC_SCHEDULE_STATUS_STRING", String.valueOf(!this.syncDisable));
                        sendToCentralMap.put(CONFIGURATION_PARAMS_STRING, true);
                        final DataObject dObj = DataObjectUtil.getDataObject(sendToCentralMap);
                        // The probe stamps its own region id on the object. Central receives it as
                        // regionId and uses it to know which probe replied.
                        dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
                        LOGGER.log(Level.FINER, "!!!! Going to send Config Data to be added in Central :: " + dObj);
                        LOGGER.log(Level.SEVERE, "!!!! Sync Schedule Disabled :: " + this.syncDisable);
                        // Config replies go with third argument 2. The resource-phase reply below
                        // uses 1.
                        ITOMEEDataTransfer.getInstance().sendData(dObj, 2610, 2);
                    }
                }
                else {
                    /*
                    * If the source is from central get missing resource details
                    */
                    this.syncDisable = true;
                    // syncDisable has just been reset to true, starting a new round.
                    // toAddResourceIds is the same list object as resourceIdsFromProbe, so each id
                    // found on both sides is removed under both names. What remains is the probe's
                    // ids that central lacks. Example: central [1,2,3] and probe [2,3,4] give
                    // delete [1] and add [4].
                    final List<Long> resourceIdsFromProbe = RESTApiQueryUtil.getInstance().getResourceIds("NCMResource", "RESOURCEID");
                    final List<Long> toAddResourceIds = resourceIdsFromProbe;
                    final List<Long> resourceIdsFromCentral = (List<Long>)resourceDetailsFromCentral.get("NCMResource");
                    if (resourceIdsFromCentral != null) {
                        for (final long resourceId : resourceIdsFromCentral) {
                            if (!resourceIdsFromProbe.contains(resourceId)) {
                                toDeleteResourceIds.add(resourceId);
                            }
                            else {
                                toAddResourceIds.remove(resourceId);
                            }
                        }
                    }
                    LOGGER.log(Level.SEVERE, "!!!! Resource Id's To be deleted in Central is :: " + toDeleteResourceIds);
                    if (this.syncDisable && !toDeleteResourceIds.isEmpty()) {
                        this.syncDisable = false;
                    }
                    final HashMap<String, Object> map = new HashMap<String, Object>();
                    // DEVICE_IDS has to be a Long array, because central casts it to Long[] when
                    // it removes devices from the probe map.
                    final Long[] resourceIdArr = new Long[toDeleteResourceIds.size()];
                    for (int i = 0; i < toDeleteResourceIds.size(); ++i) {
                        resourceIdArr[i] = toDeleteResourceIds.get(i);
                    }
                    map.put("DEVICE_IDS", resourceIdArr);
                    // Central passes this map to removeDevice. AdditionalParameters carries only
                    // USERID, so central finds no BUILDER, skips deleteDevice and keeps the
                    // default result that lets removeDevice run.
                    map.put("IpAddr", "");
                    map.put("LoginName", "admin");
                    map.put("userId", -1);
                    final Map additionalParams = new HashMap();
                    additionalParams.put("USERID", -1);
                    final HashMap<String, Object> sendToCentralMap = new HashMap<String, Object>();
                    sendToCentralMap.put("OperationType", 4);
                    sendToCentralMap.put("ResourceObject", map);
                    sendToCentralMap.put("AdditionalParameters", additionalParams);
                    LOGGER.log(Level.FINER, "!!!!! Delete Data To be Sent to Central :::: " + sendToCentralMap);
                    final List<Object> versionIdsToBeAdded = new ArrayList<Object>();
                    // Each row group starts as an empty WritableDataObject. The null and isEmpty
                    // checks below decide whether it is sent.
                    com.adventnet.persistence.DataObject dObject = new WritableDataObject();
                    com.adventnet.persistence.DataObject primaryResourceObject = new WritableDataObject();
                    com.adventnet.persistence.DataObject secResourceObject = new WritableDataObject();
                    com.adventnet.persistence.DataObject terResourceObject = new WritableDataObject();
                    com.adventnet.persistence.DataObject tetraResourceObject = new WritableDataObject();
                    com.adventnet.persistence.DataObject eolResourceObj = new WritableDataObject();
                    com.adventnet.persistence.DataObject firmwareObj = new WritableDataObject();
                    // Tertiary rows are the NCMResource rows returned for central's NCMResource id
                    // list. The result is kept only when it is non-empty.
                    com.adventnet.persistence.DataObject tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMResource", "RESOURCEID", (List) resourceDetailsFromCentral.get("NCMResource"));
                    if (tempObj != null && !tempObj.isEmpty()) {
                        terResourceObject = tempObj;
                    }
                    // The tetra object takes the raw result, which can be null; this is why the
                    // checks below test for null first.
                    tetraResourceObject = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMResourcesinfo", "RESOURCEID", (List) resourceDetailsFromCentral.get("NCMResourcesinfo"));
                    // The same pattern applies to every group: a non-empty group clears
                    // syncDisable and is put in the reply under its own key. Empty groups are
                    // omitted, so central skips the matching add.
                    if (primaryResourceObject != null) {
                        if (this.syncDisable && !primaryResourceObject.isEmpty()) {
                            this.syncDisable = false;
                        }
                        if (!primaryResourceObject.isEmpty()) {
                            sendToCentralMap.put(PRIMARY_RESOURCE_OBJECT, primaryResourceObject);
                        }
                    }
                    if (secResourceObject != null) {
                        if (this.syncDisable && !secResourceObject.isEmpty()) {
                            this.syncDisable = false;
                        }
                        if (!secResourceObject.isEmpty()) {
                            sendToCentralMap.put(SECONDARY_RESOURCE_OBJECT, secResourceObject);
                        }
                    }
                    if (terResourceObject != null) {
                        if (this.syncDisable && !terResourceObject.isEmpty()) {
                            this.syncDisable = false;
                        }
                        if (!terResourceObject.isEmpty()) {
                            sendToCentralMap.put(TERITIARY_RESOURCE_OBJECT, terResourceObject);
                        }
                    }
                    if (tetraResourceObject != null) {
                        if (this.syncDisable && !tetraResourceObject.isEmpty()) {
                            this.syncDisable = false;
                        }
                        if (!tetraResourceObject.isEmpty()) {
                            sendToCentralMap.put(TETRA_RESOURCE_OBJECT, tetraResourceObject);
                        }
                    }
                    LOGGER.log(Level.FINER, "!!! Primary DataObject  :: " + primaryResourceObject);
                    LOGGER.log(Level.FINER, "!!! Secondary DataObject :: " + secResourceObject);
                    LOGGER.log(Level.FINER, "!!! Teritiary DataObject :: " + terResourceObject);
                    LOGGER.log(Level.FINER, "!!! Tetra DataObject :: " + tetraResourceObject);


                    //EOL EOS CODE TO SYNC EOL EOS RELATED DETAILS A

                    for (final String tableName : eolList) {
                        // EOL rows form their own group, which central adds with an update
                        // fallback.
                        tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName, "RESOURCEID", (List) resourceDetailsFromCentral.get(tableName));
                        if (tempObj != null && !tempObj.isEmpty()) {
                            if (eolResourceObj.isEmpty()) {
                                eolResourceObj = tempObj;
                            }
                            else {
                                eolResourceObj.merge(tempObj);
                            }
                        }
                    }
                    if (eolResourceObj != null) {
                        if (this.syncDisable && !eolResourceObj.isEmpty()) {
                            this.syncDisable = false;
                        }
                        if (!eolResourceObj.isEmpty()) {
                            sendToCentralMap.put(EOLEOS_RESOURCE_OBJECT, eolResourceObj);
                        }
                    }
                    //EOL EOS CODE TO SYNC EOL EOS RELATED DETAILS B

                    for (final String tableName : resourceIdTableList) {
                        // Rows from every per-device state table are merged into one object that
                        // travels under "DataObject".
                        tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName, "RESOURCEID", (List) resourceDetailsFromCentral.get(tableName));
                        if (tempObj != null && !tempObj.isEmpty()) {
                            if (dObject.isEmpty()) {
                                dObject = tempObj;
                            }
                            else {
                                dObject.merge(tempObj);
                            }
                        }
                    }
                    //firmware Vulnerability monitoring module A
                    for (final String tableName : firmwareTables) {
                        tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds(tableName, "RESOURCEID", (List) resourceDetailsFromCentral.get(tableName));
                        if (tempObj != null && !tempObj.isEmpty()) {
                            if (firmwareObj.isEmpty()) {
                                firmwareObj = tempObj;
                            }
                            else {
                                firmwareObj.merge(tempObj);
                            }
                        }
                    }
                    if (firmwareObj != null) {
                        if (this.syncDisable && !firmwareObj.isEmpty()) {
                            this.syncDisable = false;
                        }
                        if (!firmwareObj.isEmpty()) {
                            sendToCentralMap.put(FIRMWARE_RES_OBJECT, firmwareObj);
                        }
                    }
                    LOGGER.log(Level.FINER, "!!! Firmware DataObject :: " + firmwareObj);
                    // firmware Vulnerability monitoring module B

                    tempObj = RESTApiQueryUtil.getInstance().getPersonalityObjectForResourceIds(toAddResourceIds, (List) resourceDetailsFromCentral.get("NCMResource"));
                    // Personality rows are fetched using both the probe ids central lacks and
                    // central's own NCMResource list. They are merged into the same "DataObject"
                    // group as the state-table rows.
                    if (tempObj != null && !tempObj.isEmpty()) {
                        if (dObject.isEmpty()) {
                            dObject = tempObj;
                        }
                        else {
                            dObject.merge(tempObj);
                        }
                    }
                    // ManagedObject rows are looked up by NAME against the list central sent and
                    // join the same group.
                    tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("ManagedObject", "NAME", (List) resourceDetailsFromCentral.get("ManagedObject"));
                    if (tempObj != null && !tempObj.isEmpty()) {
                        if (dObject.isEmpty()) {
                            dObject = tempObj;
                        }
                        else {
                            dObject.merge(tempObj);
                        }
                    }
                    if (dObject != null) {
                        if (this.syncDisable && !dObject.isEmpty()) {
                            this.syncDisable = false;
                        }
                        if (!dObject.isEmpty()) {
                            sendToCentralMap.put("DataObject", dObject);
                        }
                    }
                    LOGGER.log(Level.FINER, "!!! Other DataObjects :: " + dObject);
                    // Central receives this with ResourceObject present. It deletes first, adds
                    // the groups, and then starts the config phase.
                    final DataObject dObj = DataObjectUtil.getDataObject(sendToCentralMap);
                    dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
                    LOGGER.log(Level.FINER, "!!!! Going to send Data to deleted Or Added in Central :: " + dObj);
                    ITOMEEDataTransfer.getInstance().sendData(dObj, 2610, 1);
                }
            }
        }
        catch (final Exception e) {
            // Any failure not caught earlier ends this step without sending a reply.
            LOGGER.log(Level.SEVERE, "### Exception in Handling sync devices", e);
        }
    }

    /**
     * Removes on central the devices the probe no longer has. Without a non-empty BUILDER, or when
     * none of the three NmsUtil flags is set, result keeps its default of 3001 and removal goes
     * ahead. With a BUILDER, the code returned by deleteDevice decides, and only 3001 or 5051 lets
     * removeDevice and the probe-map cleanup run. An exception from deleteDevice is printed and
     * also leaves 3001.
     */
    private void handleDeleteDevice(final HashMap<String, Object> notifyMap) {
        final HashMap<String, Object> map = (HashMap<String, Object>)notifyMap.get("ResourceObject");
        LOGGER.log(Level.FINER, "!!! Resource Map to be deleted from Central: " + map);
        final HashMap<String, Object> additionalParams = (HashMap<String, Object>)notifyMap.get("AdditionalParameters");
        final StringBuilder builder = (StringBuilder)additionalParams.get("BUILDER");
        // Fixed user id, passed only to deleteDevice.
        final long userId = 1L;
        try {
            int result = 3001;
            if (builder != null && builder.length() > 0 && (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)) {
                try {
                    result = RESTApiQueryUtil.getInstance().deleteDevice(userId, builder.toString());
                }
                catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            if (3001 == result || 5051 == result) {
                RESTApiQueryUtil.getInstance().removeDevice(map);
                NCMEEUtil.getInstance().removeDevicesFromProbeMap((Long[])map.get("DEVICE_IDS"));
            }
        }
        catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "@@@ Exception in Deleting device from Central in Sync Schedule", e);
        }
    }

    /**
     * Splits the list in half until each piece holds at most ten ids, then sends one message for
     * each non-empty query result. Example: 25 ids become 12 and 13, then 6,6 and 6,7, giving four
     * queries. subList returns views, so the backing list must not change while this runs.
     */
    private void transferNCMVersionDetails(final List<Object> versionList) throws Exception {
        if (versionList.size() > 10) {
            this.transferNCMVersionDetails(versionList.subList(0, versionList.size() / 2));
            this.transferNCMVersionDetails(versionList.subList(versionList.size() / 2, versionList.size()));
        }
        else {
            final com.adventnet.persistence.DataObject tempObj = RESTApiQueryUtil.getInstance().getDataObjectForResourceIds("NCMVersion", "VERSION_ID", versionList, true);
            if (tempObj != null && !tempObj.isEmpty()) {
                final HashMap<String, Object> sendToCentralMap = new HashMap<String, Object>();
                sendToCentralMap.put("OperationType", 4);
                // Sent as a primary config object, so central adds these NCMVersion rows through
                // its config-add branch.
                sendToCentralMap.put(PRIMARY_CONFIG_OBJECT, tempObj);
                sendToCentralMap.put(CONFIGURATION_PARAMS_STRING, true);
                final DataObject dObj = DataObjectUtil.getDataObject(sendToCentralMap);
                dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
                LOGGER.log(Level.FINER, "!!!! Going to send NCMVERSION TABLE Data to be added in Central :: " + dObj);
                ITOMEEDataTransfer.getInstance().sendData(dObj, 2610, 2);
            }
        }
    }

    /**
     * The same module id is used for registration, for every send and for forwarding.
     */
    @Override
    public int getModuleID() {
        return 2610;
    }

    /**
     * Deregisters from NOCServerCommAPI on role 2 and from SPPNOCHandler otherwise, then clears
     * the singleton. The static executor is left running, so tasks already queued still execute.
     */
    @Override
    public void shutDown() {
        (2 == NmsUtil.getServerRole() ? NOCServerCommAPI.getInstance() : SPPNOCHandler.getInstance()).deRegister(2610);
        NCMEEDeviceSyncListener.instance = null;
    }

    /**
     * Replaces central's custom-column rows for the resources listed in the probe's DataObject.
     * The RESOURCEID values are gathered from the object, existing rows are deleted by a Criteria
     * on that id array with comparison code 8, and then the probe's rows are added. The delete and
     * the add are separate calls made in that order. Any exception is logged with its message and
     * stack trace.
     */
    private void handleResourceCustColSync(final HashMap<String, Object> notifyMap) {
        try {
            final com.adventnet.persistence.DataObject dObjToBeAdded = (com.adventnet.persistence.DataObject)notifyMap.get("DataObject");
            List<Long> resourceIds = NCMEEUtil.getInstance().getColumnList(dObjToBeAdded, "NCMResourceCustomColumn", "RESOURCEID");
            Criteria cri = new Criteria(
                    new Column("NCMResourceCustomColumn", "RESOURCEID"),
                    resourceIds.toArray(),
                    8);
            DataAccess.delete(cri);
            LOGGER.log(Level.SEVERE, "Existing NCMResourceCustomColumn entries are deleted successfully");

            DataAccess.add(dObjToBeAdded);
            LOGGER.log(Level.SEVERE, "NCMResourceCustomColumn entries are added successfully from PROBE");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting and adding NCMResourceCustomColumn from PROBE: " + e.getMessage(), e);
        }
    }

    /**
     * Copies SYSTEMLOCATION, SYSTEMDESCRIPTION and SYSTEMCONTACT from each probe NCMResource row
     * onto central's row with the same RESOURCEID, in the object returned by
     * getSystemDetailsValues. Probe rows with no matching central row are skipped. All changes are
     * written by one update after the loop, so an exception during the loop writes nothing.
     */
    private void handleSystemDetailsSync(final HashMap<String, Object> notifyMap) {
        try {
            final com.adventnet.persistence.DataObject dObjFromProbe = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");
            final com.adventnet.persistence.DataObject dObjFromCentral =
                    DeviceMgmtUtils.getInstance().getSystemDetailsValues();
            Criteria resCri = null;
            Row resRowFromCentral;

            Row resRowFromProbe;
            Long resId = 0L;
            final Iterator<Row> iter = dObjFromProbe.getRows("NCMResource");
            while (iter.hasNext()) {
                resRowFromProbe = iter.next();
                resId = (Long) resRowFromProbe.get("RESOURCEID");
                resCri = new Criteria(new Column("NCMResource", "RESOURCEID"),
                        resId, 0);
                resRowFromCentral = dObjFromCentral.getRow("NCMResource",
                        resCri);

                // A null match means central does not have this resource in the system-details
                // object, so the probe row is ignored.
                if (resRowFromCentral != null) {
                    resRowFromCentral.set("SYSTEMLOCATION", resRowFromProbe.getString("SYSTEMLOCATION"));
                    resRowFromCentral.set("SYSTEMDESCRIPTION", resRowFromProbe.getString("SYSTEMDESCRIPTION"));
                    resRowFromCentral.set("SYSTEMCONTACT", resRowFromProbe.getString("SYSTEMCONTACT"));
                    dObjFromCentral.updateRow(resRowFromCentral);

                    LOGGER.log(Level.SEVERE, "SystemDetails updated successfully for resourceid: " + resRowFromCentral.get("RESOURCEID"));
                }

            }

            // The update runs even when no row was changed.
            DataAccess.update(dObjFromCentral);
            LOGGER.log(Level.SEVERE, "All SystemDetails entries are updated successfully from PROBE");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating SystemDetails from PROBE: " + e.getMessage(), e);
        }
    }

    //this method is used to sync post migration tables

    private void syncPostMigrationTables(final HashMap<String, Object> notifyMap){
        // Replaces a whole central table with the probe's rows, but only for tables named in
        // postMigrationTables and only for the first table in the DataObject; any other tables in
        // it are ignored. Example: a DataObject whose first table is NCMCLILoginParams empties
        // that table on central and re-adds every probe row. The success message is logged even
        // when nothing matched.
        LOGGER.log(Level.SEVERE, "### Going to sync post migration tables to central ###");
        try{
            /*
             * Add the list of all tables here that needs special handling post migration
             */

            String[] postMigrationTables = {
                                                "DeviceRESTCLIContent",
                                                "NCMCLILoginParams",
                                                "NCMSyslogStateCheckerRegEx"
                                            };
            List<String> postProcessingTableList = new ArrayList<String>();
            postProcessingTableList = Arrays.asList(postMigrationTables);

            final com.adventnet.persistence.DataObject dObjFromProbe = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");

            if ((dObjFromProbe != null) && !dObjFromProbe.isEmpty()) {
                // Only the first table name is checked. A DataObject carrying several tables has
                // every table after the first ignored.
                String tableName = (String) dObjFromProbe.getTableNames().get(0);
                if ((postProcessingTableList).contains(tableName)) {
                    //delete the existing rows for this table and add all rows from dataobject
                    DataAccess.delete(tableName, (Criteria) null);

                    com.adventnet.persistence.DataObject newDO = DataAccess.constructDataObject();
                    Iterator itr = dObjFromProbe.getRows(tableName);
                    while (itr.hasNext()) {
                        Row eachRow = (Row) itr.next();
                        newDO.addRow(eachRow);
                    }
                    DataAccess.add(newDO);
                }
            }
            LOGGER.log(Level.SEVERE, "### Successfully processed NCM special handling tables post migration ###");
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while syncing post migration tables from PROBE: ", e);
        }
    }
}
