/*
 * Receives centralized-configuration messages from probe servers on module ID 30 and applies them
 * through the CC handler. A single lazily created instance registers itself with the NOC handler
 * when the server is a central one. shutDown deregisters it and clears the instance, so the next
 * getInstance registers afresh. Each request carries a string map that either disables a module,
 * updates a probe-specific modified flag or records an audit entry.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.cc.CCHandler;

import java.util.Map;
import java.util.Properties;

public class NocCCMListener implements ModuleListener{

	
	private static NocCCMListener nocCCMListener = null;

	private NocCCMListener(){
		this.initialize();
	}

	private void initialize() {
		// Registration happens only on central servers; elsewhere the instance exists but is never
		// handed requests.
		if(NmsUtil.isOPMCentral_OR_OPMPlusCentral){
			try{
				SPPNOCHandler.getInstance().registerForNotification(30, this);
			}catch (Exception e) {
				OpManagerLogger.DISTERR.fail("Exception while registering for Centralized configuraion in central server", e);
			}
		}
	}

	public static NocCCMListener getInstance() {
		if (nocCCMListener == null) {
			nocCCMListener = new NocCCMListener();
		}
		return nocCCMListener;
	}

	/**
	 * Every path, failures included, answers with an empty Properties; errors are only logged.
	 */
	@Override
	public Properties setRequest(DataObject dataObject) {
		Map<String, String> data;
		String module;
		String configuration;
		Boolean isModified;
		String regionID; 
		try{
			// Only data type 0 carries the expected string map; any other type is logged as
			// invalid.
			if(dataObject.getDataType() == 0) {
				Object object = dataObject.getObjectData();
				data = (Map<String, String>) object;
				// Keys are tested in this order, so a map holding both isModuleDisable and
				// isProbeModified is handled as a module disable.
				if (data.containsKey("isModuleDisable")) {
	                module = data.get("settingName");
	                CCHandler.getInstance().disableModule(module);
	                return new Properties();
	            }else if(data.containsKey("isProbeModified")){
	            		module = String.valueOf(data.get("module"));
	            		configuration = String.valueOf(data.get("settingName"));
	            		// Boolean.valueOf gives false for a missing or non-"true" value, and in
	            		// that case no mapper entry is removed.
	            		isModified = Boolean.valueOf(data.get("isModified"));
	            		CCHandler.getInstance().updateProbeSpecificModifiedStatus(module, configuration, isModified);
	            		if(isModified && data.containsKey("regionID")){ //if the configuration has been modified, remove its mapper entry for the region
	            			regionID = data.get("regionID");
	            			CCHandler.getInstance().removeMapperEntry(module, new String[]{regionID}, configuration);
	            		}
	            		return new Properties();
	            }
				String configurationType = data.get("configurationType");
				String configurationUID = data.get("configurationUID");
				String configurationName = data.get("configurationName");
				String action = data.get("action");
				String status = data.get("status");
				String remarks = data.get("remarks");
				String userName = data.get("userName");
				regionID = data.get("regionID");
				String auditTime = data.get("auditTime");
				// A missing remarks value throws here and is logged by the outer catch, so no
				// audit entry is written.
				if(remarks.equalsIgnoreCase("mapperEntryRemoval")){ //remove the mapper entry of the configuration for the region
					CCHandler.getInstance().removeMapperEntry(configurationType, new String[]{regionID}, configurationUID);
					// The remarks text is replaced so that the audit entry records the removal.
					remarks="Mapper entry removed";
				}
				CCHandler.getInstance().addCCAuditEntry(configurationType, action, new String[]{regionID}, configurationUID, configurationName, userName, status, remarks, auditTime);
			} else {
				OpManagerLogger.DISTERR.fail("Invalid data type received from the probe server : ", new Exception("InvalidDataException"));
			}
		}catch(Exception e){
			OpManagerLogger.DISTERR.fail("Exception while processing request from the probe server : ", e);
		}
		return new Properties();
	}

	/**
	 * Must match the ID passed to registerForNotification and deRegister.
	 */
	@Override
	public int getModuleID() {
		return 30;
	}

	@Override
	public void shutDown() {
		try{
			SPPNOCHandler.getInstance().deRegister(30);
		}catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Exception while de-registering for Centralized configuration from Central Server", e);
		}
		nocCCMListener = null;
	}

}
