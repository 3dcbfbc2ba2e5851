/*
 * Receives probe notifications for module ID 3103 and records each probe's table-migration status
 * on the central server. Calling getInstance creates the single listener, and its constructor
 * registers it with SPPNOCHandler, so that first call is what starts delivery. shutDown
 * deregisters and clears the instance, so a later getInstance registers a fresh listener. In
 * setRequest, the OperationType entry of the payload map picks one of three updaters. Each updater
 * resolves the region ID to a probe ID and writes one value from the ResourceObject map through
 * the matching migration handler. Updaters log failures instead of throwing, so the
 * acknowledgement is still sent.
 */
package com.me.opmanager.itomee.nfa.noc;

import com.adventnet.netflow.tablemigration.MACDataMigrationUtil;
import com.adventnet.netflow.tablemigration.NDRTableMigrationHandler;
import com.adventnet.netflow.tablemigration.WLCTableMigrationHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMEENFAConfigListener implements ModuleListener {

    private static OPMEENFAConfigListener instance = null;

    private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");

    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String RESOURCE_OBJECT_STRING = "ResourceObject";
    public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";

    public static final int OPERATION_MAC_MIGRATION_STATUS_UPDATE = 1;
    public static final int OPERATION_WLC_MIGRATION_STATUS_UPDATE = 2;
    public static final int OPERATION_NDR_MIGRATION_STATUS_UPDATE = 3;

    private OPMEENFAConfigListener() {
        registerForResponse();
    }

    /**
     * Fast path returns without locking; the lock and second null check make two racing first
     * callers construct, and therefore register, only one listener.
     */
    public static OPMEENFAConfigListener getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (OPMEENFAConfigListener.class) {
            if (instance == null) {
                instance = new OPMEENFAConfigListener();
            }
        }
        return instance;
    }

    /**
     * Registration errors are printed, not rethrown, so construction completes and getInstance
     * returns an instance even if it was never registered.
     */
    private void registerForResponse() {
        try {
            OPMEENFALOGGER.info("Registering OPMEENFAConfigListener from OPMEE NFA Addon");
            SPPNOCHandler.getInstance().registerForNotification(3103, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getModuleID() {
        // Must stay equal to the ID used in registerForNotification and deRegister.
        return 3103;
    }

    @Override
    public void shutDown() {
        // Clearing the field lets the next getInstance build and register a new listener.
        SPPNOCHandler.getInstance().deRegister(3103);
        instance = null;
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        // Assumes the payload is a HashMap holding an Integer under OperationType; a missing or
        // differently typed entry throws here, before any update or acknowledgement.
        HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();
        OPMEENFALOGGER.log(Level.INFO, "Received config details at central server from probe : {0}", notifyMap);
        String regionId = dataObject.getRegionID();
        int operationType = (Integer) notifyMap.get(OPERATION_TYPE_STRING);
        // Example: OperationType 2 goes to updateWLCMigrationStatus; any value other than 1, 2 or
        // 3 runs no updater but is still acknowledged.
        if (operationType == OPERATION_MAC_MIGRATION_STATUS_UPDATE) {
            updateMACMigrationStatus(regionId, notifyMap);
        } else if (operationType == OPERATION_WLC_MIGRATION_STATUS_UPDATE) {
            updateWLCMigrationStatus(regionId, notifyMap);
        } else if (operationType == OPERATION_NDR_MIGRATION_STATUS_UPDATE) {
            updateTableMigrationStatus(regionId, notifyMap);
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * Copies the COL_CONV_DATATABLE_MIGRATION_STATUS value, under the same key, into the central
     * properties for the resolved probe ID; any exception, including a missing ResourceObject map,
     * is logged at SEVERE and swallowed.
     */
    private void updateMACMigrationStatus(String regionId, HashMap<String, Object> notifyMap) {
        OPMEENFALOGGER.log(Level.INFO, "Going to update MAC migration status for regionId : {0}}", regionId);
        try {
            long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(regionId);
            HashMap<String, String> configDetailsMap = (HashMap<String, String>) notifyMap.get(RESOURCE_OBJECT_STRING);
            MACDataMigrationUtil.getInstance().addOrUpdateInNFACentralPropertiesTable(probeID, "COL_CONV_DATATABLE_MIGRATION_STATUS", configDetailsMap.get("COL_CONV_DATATABLE_MIGRATION_STATUS"));
        } catch (Exception e) {
            OPMEENFALOGGER.log(Level.SEVERE, "updateMACMigrationStatus(): Exception while updating MAC migration status", e);
        }
    }

    /**
     * Same flow as the MAC updater, but reads and writes WLC_DATATABLE_MIGRATION_STATUS through
     * the WLC handler.
     */
    private void updateWLCMigrationStatus(String regionId, HashMap<String, Object> notifyMap) {
        OPMEENFALOGGER.log(Level.INFO, "Going to update WLC & RAW migration status for regionId : {0}}", regionId);
        try {
            long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(regionId);
            HashMap<String, String> configDetailsMap = (HashMap<String, String>) notifyMap.get(RESOURCE_OBJECT_STRING);
            WLCTableMigrationHandler.getInstance().addOrUpdateInNFACentralPropertiesTable(probeID, "WLC_DATATABLE_MIGRATION_STATUS", configDetailsMap.get("WLC_DATATABLE_MIGRATION_STATUS"));
        } catch (Exception e) {
            OPMEENFALOGGER.log(Level.SEVERE, "updateWLCMigrationStatus(): Exception while updating WLC & RAW migration status", e);
        }
    }

    /**
     * Unlike the other updaters, the status is stored per probe and per module, so the
     * ResourceObject map must also carry MODULE.
     */
    private void updateTableMigrationStatus(String regionId, HashMap<String, Object> notifyMap) {
        OPMEENFALOGGER.log(Level.INFO, "Going to update table migration status for regionId : {0}", regionId);
        try {
            long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(regionId);
            HashMap<String, String> configDetailsMap = (HashMap<String, String>) notifyMap.get(RESOURCE_OBJECT_STRING);
            // MODULE must be a numeric string, e.g. "7" becomes 7; a missing or non-numeric value
            // throws NumberFormatException, which the catch logs, and nothing is written.
            Integer module = Integer.valueOf(configDetailsMap.get("MODULE"));
            String paramValue = configDetailsMap.get("NDR_MIGRATION_STATUS");
            NDRTableMigrationHandler.getInstance().addOrUpdateInNFACentralPropertiesTable(probeID, module, "NDR_MIGRATION_STATUS", paramValue);
        } catch (Exception e) {
            OPMEENFALOGGER.log(Level.SEVERE, "updateTableMigrationStatus(): Exception while updating table migration status", e);
        }
    }

}
