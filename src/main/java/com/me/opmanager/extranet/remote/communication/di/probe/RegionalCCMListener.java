/*
 * Receives centralized configuration from the central server on probe installs and applies it
 * locally. setRequest first dispatches by notification type (628, 218, 450) and then, for the
 * remaining object data, by user property: CCMickeyData for direct table add, update or delete,
 * and CCData for handing the data to the manager registered for its configurationType. Every path
 * returns null, and errors are only logged. The singleton is built on first use; shutDown
 * deregisters all four notifications and clears it, so the next getInstance registers again.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.itomee.cc.AbstractCCManager;
import com.me.opmanager.itomee.cc.CCHandler;
import com.me.opmanager.itomee.cc.CCMUtil;

import java.util.Map;
import java.util.Properties;

/**
 * <p>
 * CCMListener acts as a listener in Remote OpManager Server for the Data Transfer From Central
 * a request is created to the respective module's processCentralRequest for further processing
 * of configuration data received
 * </p>
 */
public class RegionalCCMListener implements ModuleListener {

    /**
     * Built on first getInstance and reset to null by shutDown.
     */
    private static RegionalCCMListener regionalCCListener = null;

    private RegionalCCMListener() {
        initialize();
    }

    /**
     * Registration happens only on a probe; all four calls share one try, so a failure on, say,
     * 628 leaves 218 and 450 unregistered.
     */
    private void initialize() {
        if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
            try {
                NOCServerCommAPI.getInstance().registerForNotification(30, this);
                NOCServerCommAPI.getInstance().registerForNotification(628, this);
                NOCServerCommAPI.getInstance().registerForNotification(218, this);
                NOCServerCommAPI.getInstance().registerForNotification(450, this);
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Exception while registering for Centralized configuration in prober server ", e);
            }
        }
    }

    /**
     * Constructs and registers the listener on first call or after shutDown; later calls return
     * the same instance.
     */
    public static RegionalCCMListener getInstance() {
        if (regionalCCListener == null) {
            regionalCCListener = new RegionalCCMListener();
        }
        return regionalCCListener;
    }
    
    @Override
    public Properties setRequest(DataObject dataObject) {
        try{
        	OpManagerLogger.DISTOUT.log("RegionalCCMListener :: Data Received from the central :: OperationType :: "+dataObject.getOperationType()+" :: UserProps :: "+dataObject.getUserProperties(),4);
        	// Only object data (type 0) is handled; element data falls through to the final return
        	// and is ignored.
        	if (dataObject.getDataType() == 0) {
                Object obj = dataObject.getObjectData();
                // These three notification types are checked before the user properties, so their
                // payloads never reach the CCMickeyData or CCData dispatch.
                if (dataObject.getNotificationType() == 628) { // the central's whole CentralizedConfiguration table
                    CCMUtil.mergeReceivedCentralizedConfig((com.adventnet.persistence.DataObject) obj);
                    return null;
                }
                if (dataObject.getNotificationType() == 218) { // the central's EE settings, or its centralized-configuration switches
                    // The payload's class decides the target: Properties go to the EE settings,
                    // and anything else is cast to Map; any other type raises a ClassCastException
                    // that the outer catch logs.
                    if (obj instanceof Properties) {
                        EESettingsHandler.getInstance().updateSettingsProps((Properties) obj);
                    } else {
                        CCHandler.getInstance().updateCentralizedConfigSettings((Map) obj);
                    }
                    return null;
                }
                if (dataObject.getNotificationType() == 450) { // a display name or NAT change of this probe made on the central
                    RegionalServerHandler.getInstance().doAndNotifyMOChange((Properties) obj);
                    return null;
                }
                // Only the exact, case-sensitive string "true" counts, and CCMickeyData wins when
                // both flags are set. Codes 0, 1 and 3 mean add, update and delete; any other code
                // leaves the switch and reaches the final null without a log entry.
                if ("true".equals(dataObject.getUserProperties().getProperty("CCMickeyData"))) {
                	OpManagerLogger.DISTOUT.log("RegionalCCMListener :: Data Received from the central is mickey data : "+dataObject.getOperationType(),4);
                	switch (dataObject.getOperationType()) {
                    	case 0: {
                        	com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) obj;
                        	DataAccess.add(dObj);
                        	return null;
                    	}
                    	case 1: {
                        	com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) obj;
                        	DataAccess.update(dObj);
                        	return null;
                    	}
                    	case 3: {
                        	Criteria criteria = (Criteria) obj;
                        	DataAccess.delete(criteria);
                        	return null;
                    	}
                	}
            	} else if ("true".equals(dataObject.getUserProperties().getProperty("CCData"))) {
                	String configurationType = dataObject.getUserProperties().getProperty("configurationType");
            		OpManagerLogger.DISTOUT.log("RegionalCCMListener :: Data Received from the central is Object data & the operationType is : "+dataObject.getOperationType(),4);
                	OpManagerLogger.DISTOUT.log("RegionalCCMListener :: conigurationType : "+configurationType,4);
                	// A configurationType that is missing or unknown yields no manager, which is
                	// logged with a constructed exception and then ignored.
                	AbstractCCManager abstractCcManager = CCHandler.getInstance().getCCManager(configurationType);
                	if (abstractCcManager != null) {
                    	abstractCcManager.processCentralRequest(obj);
                    	return null;
	                } else {
    	                OpManagerLogger.DISTERR.fail("No Centralized Configuration Manager found for configuration type: " + configurationType, new Exception("CCManagerNotFoundException"));
        	            return null;
            	    }
        	    } else {
            		OpManagerLogger.DISTERR.fail("Invalid data received from the central server. Neither CCMickeyData nor CCData properties are set.", new Exception("InvalidDataException"));
            		return null;
            	}
        	}
    	} catch(Exception e) {
        	OpManagerLogger.DISTERR.fail("Exception while processing the request for Centralized configuration from Central Server ", e);
        	return null;
    	}
    	return null;
    }

    @Override
    public int getModuleID() {
        // Reports 30 as its module ID even though it registers for four notification types.
        return 30;
    }

    @Override
    public void shutDown() {
        // Deregisters regardless of server role; the first failure skips the remaining calls, but
        // the singleton is cleared anyway.
        try {
            NOCServerCommAPI.getInstance().deRegister(30);
            NOCServerCommAPI.getInstance().deRegister(628);
            NOCServerCommAPI.getInstance().deRegister(218);
            NOCServerCommAPI.getInstance().deRegister(450);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Exception while de-registering for Centralized configuration from Probe Server ", e);
        }
        regionalCCListener = null;
    }

}
