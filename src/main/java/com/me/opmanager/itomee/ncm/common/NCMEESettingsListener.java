/*
 * Receives settings-change messages for module ID 2602 from the remote communication framework,
 * applies each one to the local database, system properties or scheduler, and for some operations
 * forwards the same message to the other regions. One listener instance registers itself with
 * SPPNOCHandler or NOCServerCommAPI depending on the server role. setRequest reads the
 * OperationType value from the message map and dispatches to one private handler per operation.
 * Handlers read their inputs from fixed map keys such as DataObject, Criteria and
 * AdditionalParameters, and most catch their own exceptions so the acknowledgement is still
 * returned. shutDown deregisters and clears the singleton, so a later getInstance registers again.
 */
package com.me.opmanager.itomee.ncm.common;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.impl.SettingsRESTApiModule;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.client.schedule.ScheduleUtils;
import com.adventnet.ncm.compliance.NCMEEDeviceGroupIdMappingCache;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.devicemgmt.polling.DevicePollingUtils;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.ncmee.NCMEEDataHandler;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.NCMCommonUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMTaskEngine;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

public class NCMEESettingsListener implements ModuleListener {
	private static final Logger LOGGER = Logger.getLogger(NCMEESettingsListener.class.getName());

	/**
	 * Keys looked up in the message map carried by each incoming DataObject; the sender must put
	 * values of the types the handlers cast to, or the cast throws.
	 */
	public static final String OPERATION_TYPE_STRING = "OperationType";
	public static final String DATA_OBJECT_STRING = "DataObject";
	public static final String DATA_CRI_STRING = "Criteria";
	public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";
	public static final String RESOURCE_OBJECT_STRING = "ResourceObject";
	public static final String CUSTOM_COLUMN_UPDATE_OBJECT_STRING = "CUSTOM_COLUMN_UPDATE_OBJECT";
	public static final String CUSTOM_COLUMN_ADD_OBJECT_STRING = "CUSTOM_COLUMN_ADD_OBJECT";
	public static final String SETTINGS_ENTITY = "SETTINGS_ENTITY";
	public static final String UPDATE_OBJECT = "UPDATE_OBJECT";
	/**
	 * Operation codes matched by the switch in setRequest; codes with no case, including those in
	 * the gaps of the numbering, fall through the switch and are only acknowledged.
	 */
	public static final int OPERATION_ADD_CUST_COLUMN = 1;
	public static final int OPERATION_ADD_SHOW_COMMAND = 2;
	public static final int OPERATION_EDIT_SHOW_COMMAND = 3;
	public static final int OPERATION_DELETE_SHOW_COMMAND = 4;
	public static final int OPERATION_ADD_CONFIGLETS = 5;
	public static final int OPERATION_EDIT_CONFIGLETS = 6;
	public static final int OPERATION_ADD_CRITERIA = 7;
	public static final int OPERATION_EDIT_CRITERIA = 8;
	public static final int OPERATION_DELETE_CRITERIA = 9;
	public static final int OPERATION_ADD_LABEL = 10;
	public static final int OPERATION_EDIT_LABEL = 11;
	public static final int OPERATION_DELETE_LABEL = 12;
	public static final int OPERATION_SSL_DATA = 13;
	public static final int OPERATION_SYNC_RESPONSE = 14;
	public static final int OPERATION_ADD_SYSTEM_CONFIG = 15;
	public static final int OPERATION_EDIT_CUST_COLUMN = 16;
	public static final int OPERATION_ADD_ON_PROMOTION_LIC = 17;
	public static final int OPERATION_ADD_TAGS = 18;
	public static final int OPERATION_EDIT_TAGS = 19;
	public static final int OPERATION_DELETE_TAGS = 20;
	public static final int OPERATION_ADD_TAG_CUST_COLUMN = 21;
	public static final int OPERATION_COMMON_PIIDATA = 22;
	public static final int OPERATION_ADD_SCHEDULE = 23;
	public static final int OPERATION_UPDATE_SCHEDULE = 24;
	public static final int OPERATION_DELETE_SCHEDULE = 25;
	public static final int OPERATION_EXECUTE_SCHEDULE = 32;
	public static final int OPERATION_ENABLE_SCHEDULE = 33;
	public static final int OPERATION_UPLOAD_CONFIGLET_FILE = 34;
	public static final int OPERATION_ADD_UPDATE_CUST_COLUMN = 35;
	public static final int OPERATION_SYNC_TAG_USER_MAPPING = 36;
	public static final int OPERATION_REQUEST_CIS_IOS_DATA = 37;
	public static final int OPERATION_UPDATE_CIS_IOS_DATA = 38;
	public static final int OPERATION_UPDATE = 39;
	public static final int OPERATION_ADD_UPDATE = 40;
	public static final int TRIGGER_BACKUP = 41;
	public static final int OPERATION_SHARE_PARSER_FILES = 48;
	public static final int OPERATION_DELETE_HW_COLLECTOR_OUTPUT = 49;

	/**
	 * Lazily created singleton, cleared again by shutDown.
	 */
	private static NCMEESettingsListener instance = null;

	/**
	 * Private so that the only way to build the listener is getInstance, which keeps registration
	 * for module 2602 to one object.
	 */
	private NCMEESettingsListener() {
		registerForResponse();
	}

	/**
	 * Synchronized so two threads calling at once cannot both see null and register two listeners
	 * for the same module ID.
	 */
	public static synchronized NCMEESettingsListener getInstance() {
		if (instance == null) {
			instance = new NCMEESettingsListener();
		}
		return instance;
	}

	/**
	 * Registration depends on the server role: role 1 registers with SPPNOCHandler, role 2 with
	 * NOCServerCommAPI, and any other role or an invalid installation registers nothing, so
	 * setRequest is never called there.
	 */
	private void registerForResponse() {
		try {
			if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
				SPPNOCHandler.getInstance().registerForNotification(2602, this);
			} else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
				NOCServerCommAPI.getInstance().registerForNotification(2602, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for every message of this module: the payload must be a HashMap whose
	 * OperationType holds an Integer, since the cast unboxes it and a missing key throws
	 * NullPointerException out of this method. After the handler runs, an acknowledgement is
	 * returned whatever the handler did, including for codes with no case.
	 */
	@Override
	public Properties setRequest(DataObject dataObject) {
		HashMap<String, Object> notifyMap = (HashMap) dataObject.getObjectData();
		int operationType = (int) notifyMap.get("OperationType");
		switch (operationType) {
		case OPERATION_ADD_CUST_COLUMN: {
			handleAddCustColumn(notifyMap);
			break;
		}
		case OPERATION_ADD_SHOW_COMMAND: {
			// The second argument is only a flag: the constant with value 1 selects an add and the
			// constant with value 2 selects an update inside handleShowCommand, regardless of the
			// constant names.
			handleShowCommand(notifyMap, OPERATION_ADD_CUST_COLUMN);
			// Only role 1 rebroadcasts, and distributeData skips the region the message came from,
			// so the sender does not get its own change back.
			if (1 == NmsUtil.getServerRole()) {
				distributeData(dataObject, dataObject.getRegionID());
			}
			break;
		}
		case OPERATION_EDIT_SHOW_COMMAND: {
			handleShowCommand(notifyMap, OPERATION_ADD_SHOW_COMMAND);
			if (1 == NmsUtil.getServerRole()) {
				distributeData(dataObject, dataObject.getRegionID());
			}
			break;
		}
		case OPERATION_DELETE_SHOW_COMMAND: {
			handleDeleteShowCommand(notifyMap);
			break;
		}
		case OPERATION_ADD_CONFIGLETS: {
			// Literal 1 and 2 select add and update; handleConfiglets compares them to the
			// constants holding those same values.
			handleConfiglets(notifyMap, 1);
			if (1 == NmsUtil.getServerRole()) {
				distributeData(dataObject, dataObject.getRegionID());
			}
			break;
		}
		case OPERATION_EDIT_CONFIGLETS: {
			handleConfiglets(notifyMap, 2);
			if (1 == NmsUtil.getServerRole()) {
				distributeData(dataObject, dataObject.getRegionID());
			}
			break;
		}
		case OPERATION_ADD_CRITERIA: {
			handleCriteria(notifyMap, 1);
			if (1 == NmsUtil.getServerRole()) {
				distributeData(dataObject, dataObject.getRegionID());
			}
			break;
		}
		case OPERATION_EDIT_CRITERIA: {
			handleCriteria(notifyMap, 2);
			if (1 == NmsUtil.getServerRole()) {
				distributeData(dataObject, dataObject.getRegionID());
			}
			break;
		}
		case OPERATION_DELETE_CRITERIA: {
			handleDeleteCriteria(notifyMap);
			break;
		}
		case OPERATION_ADD_LABEL: {
			// Add and edit of labels share one handler in NCMEEDeviceTemplateListener, which
			// decides between insert and update from the map itself.
			NCMEEDeviceTemplateListener.getInstance().handleAddUpdateOfTable(notifyMap);
			break;
		}
		case OPERATION_EDIT_LABEL: {
			NCMEEDeviceTemplateListener.getInstance().handleAddUpdateOfTable(notifyMap);
			break;
		}
		case OPERATION_DELETE_LABEL: {
			handleDeleteLabel(notifyMap);
			break;
		}
		case OPERATION_SSL_DATA: {
			this.handleSSLData(notifyMap, dataObject.getRegionID());
			break;
		}
		case OPERATION_SYNC_RESPONSE: {
			this.handleSyncResponse(notifyMap);
			break;
		}
		case OPERATION_ADD_SYSTEM_CONFIG: {
			this.handleAddSystemConfig(notifyMap);
			break;
		}
		case OPERATION_EDIT_CUST_COLUMN: {
			this.handleEditCustColumn(notifyMap);
			break;
		}
		case OPERATION_ADD_ON_PROMOTION_LIC: {
			this.handleAddOnPromotionLicOnProbes(notifyMap);
			break;
		}
		case OPERATION_ADD_TAGS: {
			handleTag(notifyMap, 1);
			if (1 == NmsUtil.getServerRole()) {
				distributeData(dataObject, dataObject.getRegionID());
			}
			break;
		}
		case OPERATION_EDIT_TAGS: {
			handleTag(notifyMap, 2);
			if (1 == NmsUtil.getServerRole()) {
				distributeData(dataObject, dataObject.getRegionID());
			}
			break;
		}
		case OPERATION_DELETE_TAGS: {
			handleDeleteTags(notifyMap);
			break;
		}
		case OPERATION_ADD_TAG_CUST_COLUMN: {
			handleTagCustomColumn(notifyMap);
			if (1 == NmsUtil.getServerRole()) {
				distributeData(dataObject, dataObject.getRegionID());
			}
			break;
		}
		case OPERATION_COMMON_PIIDATA: {
			this.handleCommonPIIData(notifyMap);
			break;
		}
		case OPERATION_ADD_SCHEDULE: {
			handleAddSchedule(notifyMap);
			break;
		}
		case OPERATION_UPDATE_SCHEDULE: {
			handleUpdateSchedule(notifyMap);
			break;
		}
		case OPERATION_DELETE_SCHEDULE: {
			handleDeleteSchedule(notifyMap);
			break;
		}
		case OPERATION_EXECUTE_SCHEDULE: {
			this.handleExecuteSchedule(notifyMap);
			break;
		}
		case OPERATION_ENABLE_SCHEDULE: {
			this.handleEnableSchedule(notifyMap);
			break;
		}
		case OPERATION_UPLOAD_CONFIGLET_FILE: {
			this.handleUploadConfigletFile(notifyMap);
			break;
		}
		case OPERATION_ADD_UPDATE_CUST_COLUMN: {
			this.handleAddUpdateCustomColumn(notifyMap);
			break;
		}
		case OPERATION_SYNC_TAG_USER_MAPPING: {
			this.handleSyncTagUsersMapping(notifyMap);
			break;
		}
		case OPERATION_REQUEST_CIS_IOS_DATA: {
			// The region ID is passed so the policy data can be sent back to the region that asked
			// for it.
			this.handleCisIosPolicyTransfer(notifyMap, dataObject.getRegionID());
			break;
		}
		case OPERATION_UPDATE_CIS_IOS_DATA: {
			this.updateCisIosPolicyTransfer(notifyMap);
			break;
		}
		case OPERATION_UPDATE: {
			// Receives the whole DataObject rather than the map, unlike the other delegating
			// cases.
			this.handleHardwareJsonUpdate(dataObject);
			break;
		}
		case OPERATION_ADD_UPDATE: {
			this.handleAddUpdate(notifyMap);
			break;
		}
		case TRIGGER_BACKUP: {
			this.handleBackup(notifyMap);
			break;
		}
		case OPERATION_SHARE_PARSER_FILES: {
			handleShareParserFiles(notifyMap);
			break;
		}
		case OPERATION_DELETE_HW_COLLECTOR_OUTPUT: {
			handleHwCollectorDelete(notifyMap);
			break;
		}
		}
		// Reached after every case, so the sender gets an acknowledgement even when a handler
		// caught and only printed an exception.
		return EEFrameworkUtil.sendACKResponse();
	}

	/**
	 * The next few handlers only forward to NCMEEDataHandler, which owns the actual processing.
	 */
	private void handleHardwareJsonUpdate(DataObject dataObject) {
		NCMEEDataHandler.getInstance().handleData(dataObject);

	}

	private void handleAddUpdate(HashMap<String, Object> notifyMap) {
		NCMEEDataHandler.getInstance().handleAddUpdate(notifyMap);

	}

	private void handleBackup(HashMap<String, Object> notifyMap) {
		NCMEEDataHandler.getInstance().handleBackup(notifyMap);

	}

	private void handleShareParserFiles(HashMap<String, Object> notifyMap) {
		NCMEEDataHandler.getInstance().handleShareParserFiles(notifyMap);

	}

	private void handleHwCollectorDelete(HashMap<String, Object> notifyMap) {
		NCMEEDataHandler.getInstance().handleHwCollectorDelete(notifyMap);

	}

	/**
	 * Rebuilds tag-to-user mappings: an optional Criteria deletes old rows first, then
	 * AdditionalParameters chooses whether DataObject holds rows to add or a Criteria to delete.
	 */
	private Properties handleSyncTagUsersMapping(HashMap<String, Object> notifyMap) {

		try {
			// Unboxing a missing AdditionalParameters throws NullPointerException, which the outer
			// catch prints, so nothing is deleted or added.
			boolean isAdd = (Boolean) notifyMap.get("AdditionalParameters");

			// The delete has its own catch so a failed cleanup is logged and the add still runs.
			try {
				Criteria delCri = (Criteria) notifyMap.get("Criteria");
				if (delCri != null) {
					DataAccess.delete(delCri);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while executing delete Criteria on updating user details");
			}

			if (isAdd) {
				// Each list entry is a one-entry map whose key is the TAG_ID and whose value is
				// the LOGIN_ID; for example {12=3} becomes a row with TAG_ID 12 and LOGIN_ID 3.
				ArrayList<HashMap<Long, Long>> list = (ArrayList<HashMap<Long, Long>>) notifyMap.get("DataObject");
				Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
				com.adventnet.persistence.DataObject dObj = persistence.constructDataObject();
				for (HashMap<Long, Long> tMap : list) {
					Row row = new Row("NCMUserTagsInfoMap");
					// toArray()[0] takes the first key and value only, so extra entries in a map
					// are ignored and an empty map throws, which aborts the whole batch before
					// persistence.add.
					row.set("TAG_ID", tMap.keySet().toArray()[0]);
					row.set("LOGIN_ID", tMap.values().toArray()[0]);
					dObj.addRow(row);
				}
				// All rows go to the database in a single add call.
				persistence.add(dObj);
			} else {
				Criteria cri = (Criteria) notifyMap.get("DataObject");
				DataAccess.delete(cri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EEFrameworkUtil.sendACKResponse();
	}

	/**
	 * Marks an add-on module as enabled: the SystemSettings property name is built as "is" +
	 * module + "AddOnEnabled", so "Foo" gives isFooAddOnEnabled.
	 */
	private void handleAddOnPromotionLicOnProbes(HashMap<String, Object> notifyMap) {
		String moduleName = (String) notifyMap.get("DataObject");
		try {
			Criteria criteria = new Criteria(new Column("SystemSettings", "PROPNAME"), "is" + moduleName + "" + "AddOnEnabled", 0);
			com.adventnet.persistence.DataObject dobj = DataAccess.get("SystemSettings", criteria);
			// With no existing row, the property is inserted and the module is also enabled in
			// system settings; with a row, only PROPVAL is set to true and system settings are
			// left as they are.
			if (dobj.isEmpty()) {
				Row row = new Row("SystemSettings");
				row.set("PROPNAME", "is" + moduleName + "" + "AddOnEnabled");
				row.set("PROPVAL", "true");
				dobj.addRow(row);
				DataAccess.add(dobj);
				// Enable the module in the system settings
				Properties sysProps = new Properties();
				sysProps.setProperty("enable" + moduleName + "" + "Module", "true");
				// OpUtils is the one exception: its flag enableOpUtilsModule is replaced by
				// enableIPAMModule, so only the IPAM property is written.
				if (moduleName != null && moduleName.equalsIgnoreCase("OpUtils")) {
					sysProps.remove("enable" + moduleName + "" + "Module");
					sysProps.setProperty("enableIPAMModule", "true");
				}
				OpManagerServerUtil opmsUtil = new OpManagerServerUtil();
				opmsUtil.updateSystemSettings(sysProps);
			} else {
				UpdateQuery updateQuery = new UpdateQueryImpl("SystemSettings");
				updateQuery.setUpdateColumn("PROPVAL", "true");
				updateQuery.setCriteria(criteria);
				DataAccess.update(updateQuery);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The map from DataObject is handed to SystemProperties as is, with no try, so a failure here
	 * escapes setRequest.
	 */
	private void handleAddSystemConfig(HashMap<String, Object> notifyMap) {
		HashMap<String, String> config = (HashMap) notifyMap.get("DataObject");
		SystemProperties.getInstance().put(config);
	}

	/**
	 * The incoming DataObject already carries the changed custom column rows; update writes them
	 * over the existing ones.
	 */
	private void handleEditCustColumn(HashMap<String, Object> notifyMap) {
		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");
		try {
			DataAccess.update(dObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The DataObject key holds the sync call ID as a boxed Long; removing it from NCMEEUtil
	 * completes the pending sync for that ID.
	 */
	private void handleSyncResponse(HashMap<String, Object> notifyMap) {
		long syncID = (long) notifyMap.get("DataObject");
		NCMEEUtil.removeSyncCallID(syncID);
	}

	private void handleSSLData(HashMap<String, Object> notifyMap, String regionID) {
	}

	/**
	 * The deletion criteria is built by the sender; an exception is printed and the
	 * acknowledgement still goes out.
	 */
	private void handleDeleteLabel(HashMap<String, Object> notifyMap) {
		try {
			Criteria cri = (Criteria) notifyMap.get("Criteria");
			DataAccess.delete(cri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes exclusion criteria rows and then pushes a DELETE refresh for the CustExcludeCriteria
	 * grid; if the delete throws, no push is sent.
	 */
	private void handleDeleteCriteria(HashMap<String, Object> notifyMap) {
		try {
			Criteria cri = (Criteria) notifyMap.get("Criteria");
			DataAccess.delete(cri);
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE", "CustExcludeCriteria");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Value 1 adds the rows and value 2 updates them; any other value writes nothing but still
	 * pushes an ADD refresh for the grid.
	 */
	private void handleCriteria(HashMap<String, Object> notifyMap, int add_edit) {
		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");
		try {
			if (add_edit == OPERATION_ADD_CUST_COLUMN) {
				DataAccess.add(dObj);
			} else if (add_edit == 2) {
				DataAccess.update(dObj);
			}
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "CustExcludeCriteria");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds or edits a configlet template: the template text travels separately in
	 * AdditionalParameters under CONTENTS and is copied into the first NCMTemplate row before
	 * anything is written.
	 */
	private void handleConfiglets(HashMap<String, Object> notifyMap, int add_edit) {
		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");
		try {
			List uniqueKeys = new ArrayList();
			Map map = new HashMap();
			map = (HashMap) notifyMap.get("AdditionalParameters");
			String contents = (String) map.get("CONTENTS");
			Row row = dObj.getFirstRow("NCMTemplate");
			row.set("TEMPLATE_CONTENTS", contents);
			// Existing template names are loaded once and used to keep TEMPLATE_NAME unique.
			uniqueKeys = NCMEEUtil.getInstance().getUniqueKeys("NCMTemplate", "TEMPLATE_NAME");
			if (add_edit == OPERATION_ADD_CUST_COLUMN) {
				// On add, a name that already exists is skipped silently, and the grid refresh
				// below is still pushed.
				if (!uniqueKeys.contains(row.get("TEMPLATE_NAME"))) {
					DataAccess.add(dObj);
				}
			} else if (add_edit == OPERATION_ADD_SHOW_COMMAND) {
				Long templateId = (Long) row.get("TEMPLATE_ID");
				String existingName = CustomTemplateUtil.getInstance().getTemplateName(templateId);
				String templateName = row.get("TEMPLATE_NAME").toString();
				// On edit, the update goes through if the name is unchanged or the new name is not
				// taken; for example renaming to a name owned by another template is skipped.
				if (templateName != null && !templateName.trim().isEmpty() && (templateName.equals(existingName) || !uniqueKeys.contains(templateName))) {
					DataAccess.update(dObj);
					SettingsRESTApiModule settingsModule = new SettingsRESTApiModule();
					// After a successful edit, schedules that use this template are disabled
					// through SettingsRESTApiModule, which gets the template ID and the full
					// parameter map.
					settingsModule.disableSchedulesUsingCT((String) map.get("TEMPLATE_ID"), (HashMap) map);
				}
			}
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMTemplate", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes show commands matching the sender's criteria and refreshes the NCMShowCommands grid
	 * only when the delete succeeds.
	 */
	private void handleDeleteShowCommand(HashMap<String, Object> notifyMap) {
		try {
			Criteria cri = (Criteria) notifyMap.get("Criteria");
			DataAccess.delete(cri);
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE", "NCMShowCommands");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Value 1 adds and value 2 updates the show command rows carried in DataObject; either way an
	 * ADD refresh is pushed after the write.
	 */
	private void handleShowCommand(HashMap<String, Object> notifyMap, int add_edit) {
		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");
		try {
			if (add_edit == OPERATION_ADD_CUST_COLUMN) {
				DataAccess.add(dObj);
			} else if (add_edit == OPERATION_ADD_SHOW_COMMAND) {
				DataAccess.update(dObj);
			}
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMShowCommands", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the single custom column definition: every existing NCMCustomColumnDetails row is
	 * deleted one by one, then the incoming rows are added.
	 */
	private void handleAddCustColumn(HashMap<String, Object> notifyMap) {

		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");
		try {
			SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMCustomColumnDetails"));
			queryImpl.addSelectColumn(new Column("NCMCustomColumnDetails", "*"));
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			com.adventnet.persistence.DataObject dObject = persistence.get(queryImpl);
			Iterator itr = dObject.getRows("NCMCustomColumnDetails");
			while (itr.hasNext()) {
				DataAccess.delete("NCMCustomColumnDetails", (Row) itr.next());
			}
			DataAccess.add(dObj);
			// Only the first added row is read, so names and values come from one row with three
			// name and value pairs.
			Row row = dObj.getFirstRow("NCMCustomColumnDetails");
			String columnName1 = (String) row.get("COLUMNNAME1");
			String columnValue1 = (String) row.get("COLUMNVALUE1");
			String columnName2 = (String) row.get("COLUMNNAME2");
			String columnValue2 = (String) row.get("COLUMNVALUE2");
			String columnName3 = (String) row.get("COLUMNNAME3");
			String columnValue3 = (String) row.get("COLUMNVALUE3");
			// Names go into SystemProperties and values are applied to the devices; if the add
			// above throws, both steps are skipped.
			SystemProperties.getInstance().setCustomColumnNames(columnName1, columnName2, columnName3);
			SettingsRESTApiModule.setCustomColumnValuesToNADevices(columnValue1, columnValue2, columnValue3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds (value 1) or updates (value 2) tag rows and then pushes an ADD refresh for the NCMTag
	 * grid.
	 */
	private void handleTag(HashMap<String, Object> notifyMap, int add_edit) {
		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");
		try {
			dObj.getFirstRow("NCMTag");
			if (add_edit == OPERATION_ADD_CUST_COLUMN) {
				DataAccess.add(dObj);
			} else if (add_edit == OPERATION_ADD_SHOW_COMMAND) {
				DataAccess.update(dObj);
			}
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMTag", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes tags matching the sender's criteria; the grid DELETE refresh is pushed only after
	 * the delete returns.
	 */
	private void handleDeleteTags(HashMap<String, Object> notifyMap) {
		try {
			Criteria cri = (Criteria) notifyMap.get("Criteria");
			DataAccess.delete(cri);
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE", "NCMTag");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same replace pattern as handleAddCustColumn, for tag custom columns: all old rows are
	 * removed, the new rows added, and only the three column names are stored in SystemProperties.
	 */
	private void handleTagCustomColumn(HashMap<String, Object> notifyMap) {
		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");
		try {
			SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMTagCustomColumnDetails"));
			queryImpl.addSelectColumn(new Column("NCMTagCustomColumnDetails", "*"));
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			com.adventnet.persistence.DataObject dObject = persistence.get(queryImpl);
			Iterator itr = dObject.getRows("NCMTagCustomColumnDetails");
			while (itr.hasNext()) {
				DataAccess.delete("NCMTagCustomColumnDetails", (Row) itr.next());
			}
			DataAccess.add(dObj);
			Row row = dObj.getFirstRow("NCMTagCustomColumnDetails");
			String columnName1 = (String) row.get("COLUMNNAME1");
			String columnName2 = (String) row.get("COLUMNNAME2");
			String columnName3 = (String) row.get("COLUMNNAME3");
			SystemProperties.getInstance().setTagCustomColumnNames(columnName1, columnName2, columnName3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the incoming PII-related rows over the existing ones with a plain update.
	 */
	private void handleCommonPIIData(HashMap<String, Object> notifyMap) {
		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");
		try {
			DataAccess.update(dObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recreates a schedule sent by another server: device group IDs are mapped to local ones, the
	 * schedule is created, the workflow is bound to a thread pool, and the schedule is disabled
	 * when it has no devices or awaits download approval.
	 */
	private void handleAddSchedule(HashMap<String, Object> notifyMap) {
		com.adventnet.persistence.DataObject taskInput = (com.adventnet.persistence.DataObject) notifyMap.get("taskInput");
		// NCMEmailRecipients column re-ordering fix start
		ArrayList<HashMap<String, Object>> emailRecipientsNameValueMap = (ArrayList<HashMap<String, Object>>) notifyMap.get("emailRecipientsNameValueMap");
		// Rows of NCMEmailRecipients are rebuilt from plain name-value maps sent alongside
		// taskInput.
		taskInput = columnReorderFix(taskInput, "NCMEmailRecipients", emailRecipientsNameValueMap);
		// NCMEmailRecipients column re-ordering fix end
		com.adventnet.persistence.DataObject schedule = (com.adventnet.persistence.DataObject) notifyMap.get("schedule");
		com.adventnet.persistence.DataObject scheduledWFDO = (com.adventnet.persistence.DataObject) notifyMap.get("scheduledWFDO");
		String scheduleName = (String) notifyMap.get("scheduleName");
		String workFlowName = (String) notifyMap.get("workFlowName");
		String poolName = (String) notifyMap.get("poolName");
		String taskType = (String) notifyMap.get("taskType");
		boolean isDeviceEmpty = false;
		try {
			// Incoming DEVICE_GROUP_ID values are replaced in place with the locally mapped IDs
			// from NCMEEDeviceGroupIdMappingCache; a failure is logged and creation continues with
			// the rows as they are.
			Iterator<Row> ncmPollingDeviceGroupRows = taskInput.getRows("NCMPollingDeviceGroup");
			while (ncmPollingDeviceGroupRows.hasNext()) {
				Row row = ncmPollingDeviceGroupRows.next();
				row.set("DEVICE_GROUP_ID", NCMEEDeviceGroupIdMappingCache.getInstance().getProbeDeviceGroupId(row.getLong("DEVICE_GROUP_ID")));
				taskInput.updateRow(row);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while updating central dg id's to probe dg id's in NCMPollingDeviceGroup table in taskInput", e);
		}
		try {
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			DataSet ds = null;
			// The schedule is created before the pool lookup, so it exists even when no pool is
			// found.
			NCMTaskEngine.getInstance().createSchedule(schedule);
			Long poolId = null;
			try {
				SelectQuery sq = new SelectQueryImpl(new Table("ThreadPool"));
				sq.addSelectColumn(new Column("ThreadPool", "THREADPOOL_ID"));
				// The pool is found by name; a failed or empty lookup leaves poolId null.
				sq.setCriteria(new Criteria(new Column("ThreadPool", "THREADPOOL_NAME"), poolName, 0));
				conn = relapi.getConnection();
				ds = relapi.executeQuery(sq, conn);
				if (ds.next()) {
					poolId = (Long) ds.getValue("THREADPOOL_ID");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closed in finally so the connection is released whether or not the query
				// succeeds.
				NCMServerUtil.closeDataSet(ds);
				NCMServerUtil.closeConnection(conn);
			}
			// Without a pool ID the workflow is not scheduled and scheduledWFDO is not written,
			// but the device and approval checks below still run.
			if (poolId != null) {
				taskInput.set("Task_Input", "POOL_ID", poolId);
				NCMTaskEngine.getInstance().scheduleWorkFlow(scheduleName, workFlowName, taskInput);
				DataAccess.update(scheduledWFDO);
				NCMTaskEngine.getInstance().setScheduledWorkFlowAuditStatus(scheduleName, workFlowName, true);
			}
			Long scheduleId = (Long) schedule.getFirstValue("NCMSchedule", "SCHEDULE_ID");
			// isDeviceEmpty decides at the end whether the new schedule is disabled.
			isDeviceEmpty = RESTApiQueryUtil.getInstance().isDeviceEmpty(taskInput);
			if (taskType.equals("Custom Template")) {
				// These flags are unboxed only for Custom Template tasks; a missing one throws and
				// the outer catch logs it.
				boolean isFileUpload = (boolean) notifyMap.get("isFileUpload");
				boolean isDownloadNeedsApproval = (boolean) notifyMap.get("isDownloadNeedsApproval");
				if (isFileUpload) {
					// A file upload supplies its own targets, so an empty device selection does
					// not disable the schedule.
					isDeviceEmpty = false;
					SelectQuery sq = new SelectQueryImpl(new Table("NCMPollingFile"));
					sq.addSelectColumn(new Column("NCMPollingFile", "*"));
					// The whole NCMPollingFile table is loaded so the new row can be added and
					// written back in one update, tying FILENAME to this schedule ID.
					com.adventnet.persistence.DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(sq);
					Row row = new Row("NCMPollingFile");
					row.set("INSTANCE_ID", scheduleId);
					String fileName = (String) notifyMap.get("FILENAME");
					row.set("FILENAME", fileName);
					dobj.addRow(row);
					DataAccess.update(dobj);
				}
				// When downloads need approval, an ADDED request is raised and the schedule is
				// disabled until it is approved.
				if (isDownloadNeedsApproval && !isDeviceEmpty) {
					Long loginID = (Long) notifyMap.get("loginID");
					HashMap details = (HashMap) notifyMap.get("downloadRequestDetails");
					DownloadRequestUtil.getInstance().createDownloadScheduleRequest(scheduleId, loginID, "ADDED", details);
					ScheduleUtils.updateScheduleStatus(new long[] { scheduleId }, "DISABLE");
				}
			}
			// A schedule with no devices is disabled even if it was already disabled by the
			// approval branch.
			if (isDeviceEmpty) {
				ScheduleUtils.updateScheduleStatus(new long[] { scheduleId }, "DISABLE");
			}
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "NCMSchedule");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in handleAddSchedule ==> ", e);
		}

	}

	/**
	 * Rebuilds the rows of tableName in dObj from plain maps; a null or empty list returns dObj
	 * untouched. Otherwise every row of that table is removed and one new row is added per map,
	 * with each map key used as a column name, so [{A=1},{A=2}] yields two rows. On failure it
	 * logs and returns dObj in whatever state it was left.
	 */
	private com.adventnet.persistence.DataObject columnReorderFix(com.adventnet.persistence.DataObject dObj, String tableName, ArrayList<HashMap<String, Object>> nameValueMapList) {
		try {
			if (NCMCommonUtil.isNullOrEmpty(nameValueMapList)) {
				return dObj;
			}
			dObj.deleteRows(tableName, (Criteria) null);
			for (HashMap<String, Object> nameValueMap : nameValueMapList) {
				Row row = new Row(tableName);
				for (Map.Entry<String, Object> entry : nameValueMap.entrySet()) {
					row.set(entry.getKey(), entry.getValue());
				}
				dObj.addRow(row);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in columnReorderFix ==> ", e);
		}
		return dObj;
	}

	/**
	 * Applies a schedule edit in fixed steps, each with its own catch so a failed step is logged
	 * and later steps still run: task-specific updates, email changes, recurrence replacement,
	 * approval request and finally the schedule status.
	 */
	private void handleUpdateSchedule(HashMap<String, Object> notifyMap) {
		String taskType = (String) notifyMap.get("taskType");
		Long scheduleId = (Long) notifyMap.get("scheduleId");
		boolean isDeviceEmpty = false;
		try {
			// A Report Generation task also takes the else branch of the Device Discovery check
			// below, so its Backup_Dobj_Update and Report_FileType_Update are written too.
			if (taskType.equals("Report Generation")) {
				try {
					com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Report_Update");
					DataAccess.update(dObj);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> REPORT_SCHEDULE ==> ", e);
				}
			}
			if (taskType.equals("Device Discovery")) {
				try {
					com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Discovery_Update");
					DataAccess.update(dObj);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> DISCOVER_DEVICES ==> ", e);
				}
			} else {
				try {
					com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Backup_Dobj_Update");
					DataAccess.update(dObj);
					// isDeviceEmpty is set only here, so for Device Discovery it stays false and
					// the status from the message is kept.
					isDeviceEmpty = RESTApiQueryUtil.getInstance().isDeviceEmpty(dObj);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> Backup_Dobj_Update => ", e);
				}
				try {
					com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Report_FileType_Update");
					if (NCMCommonUtil.isNotNullOrEmpty(dObj)) {
						DataAccess.update(dObj);
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> Report_FileType_Update => ", e);
				}
			}
			if (taskType.equals("Custom Template")) {
				try {
					com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Configlet_Variables_Delete");
					DataAccess.update(dObj);
					dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Configlet_Variables_Update");
					DataAccess.update(dObj);
					dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Report_FileType_Update");
					DataAccess.update(dObj);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> CUSTOM_TEMPLATE_SCHEDULE => ", e);
				}
			}
			// The boolean and the rows to add or update are both read from Is_PCI_Add.
			if ("PCI Review".equalsIgnoreCase(taskType)) {
				boolean is_PCI_Add = (boolean) notifyMap.get("Is_PCI_Add");
				try {
					com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Is_PCI_Add");
					if (is_PCI_Add) {
						DataAccess.add(dObj);
					} else {
						DataAccess.update(dObj);
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> Is_PCI_Add ==> ", e);
				}
			}
			try {
				// skipMail must be present: unboxing a missing value throws and the outer email
				// catch skips all email steps.
				boolean skipMail = (boolean) notifyMap.get("skipMail");
				if (!skipMail) {
					try {
						boolean isNewEmailRecipents = (boolean) notifyMap.get("isNewEmailRecipents");
						if (isNewEmailRecipents) {
							com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Email_Recipents_Add");
							if (!dObj.isEmpty()) {
								DataAccess.add(dObj);
							}
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> Email_Recipents_Add => ", e);
					}
					boolean isNewEmailRowAdded = (boolean) notifyMap.get("isNewEmailRowAdded");
					// A new email row means only Email_Info_Add is added; otherwise the task input
					// update, settings update, old email delete and new email add run in that
					// order.
					if (isNewEmailRowAdded) {
						try {
							com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Email_Info_Add");
							DataAccess.add(dObj);
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> Email_Info_Add => ", e);
						}
					} else {
						try {
							boolean isEmailTaskInputUpdate = (boolean) notifyMap.get("isEmailTaskInputUpdate");
							if (isEmailTaskInputUpdate) {
								com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Email_TaskInput_Update");
								DataAccess.update(dObj);
							}
							com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("Email_Settings_Update");
							DataAccess.update(dObj);
							Criteria cri = (Criteria) notifyMap.get("NCM_Email_Delete_Criteria");
							DataAccess.delete(cri);
							dObj = (com.adventnet.persistence.DataObject) notifyMap.get("New_Email_Add");
							DataAccess.add(dObj);
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> Email_Info_Update => ", e);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> Email details update ==> ", e);
			}
			try {
				// The schedule is disabled before its recurrence rows change; the status step near
				// the end sets the final state.
				ScheduleUtils.updateScheduleStatus(new long[] { scheduleId }, "DISABLE");
				Scheduler sch = NCMTaskEngine.getInstance().getScheduler();
				String orgRecurrenceType = (String) notifyMap.get("orgRecurrenceType");
				Criteria cri = (Criteria) notifyMap.get("Recurrence_Delete_Criteria");
				// For Hourly, Once Only and Daily the old recurrence is removed by criteria. For
				// Weekly and Monthly it is removed by criteria too unless sub-schedules must go,
				// in which case ScheduleUtils removes them through the scheduler. Other types
				// remove nothing.
				if (orgRecurrenceType.equals("Hourly") || orgRecurrenceType.equals("Once Only") || orgRecurrenceType.equals("Daily")) {
					DataAccess.delete(cri);
				} else if (orgRecurrenceType.equals("Weekly") || orgRecurrenceType.equals("Monthly")) {
					boolean deleteSubSchedules = (boolean) notifyMap.get("deleteSubSchedules");
					if (!deleteSubSchedules) {
						DataAccess.delete(cri);
					} else {
						com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("deleteSubSchedules_dObj");
						ScheduleUtils.deleteSubSchedules(dObj, false, sch);
					}
				}
				com.adventnet.persistence.DataObject scheduleUpdateObj = (com.adventnet.persistence.DataObject) notifyMap.get("Schedule_Update");
				DataAccess.update(scheduleUpdateObj);
				com.adventnet.persistence.DataObject recurrenceUpdateObj = (com.adventnet.persistence.DataObject) notifyMap.get("Schedule_Update_RecurrenceDO");
				// The new recurrence rows are added after the old ones are gone, which avoids
				// clashing with the removed rows.
				DataAccess.add(recurrenceUpdateObj);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> Update recurrence details ==> ", e);
			}
			if (taskType.equals("Custom Template")) {
				boolean isDownloadNeedsApproval = (boolean) notifyMap.get("isDownloadNeedsApproval");
				// An approval request is raised as MODIFIED only if the schedule still has
				// devices.
				if (isDownloadNeedsApproval && !isDeviceEmpty) {
					Long loginID = (Long) notifyMap.get("loginID");
					HashMap details = (HashMap) notifyMap.get("downloadRequestDetails");
					DownloadRequestUtil.getInstance().createDownloadScheduleRequest(scheduleId, loginID, "MODIFIED", details);
				}
			}
			try {
				String scheduleStatus = "";
				// With no devices the schedule stays disabled; otherwise the status sent with the
				// message is applied.
				if (isDeviceEmpty) {
					scheduleStatus = "DISABLE";
				} else {
					scheduleStatus = (String) notifyMap.get("scheduleStatus");
				}
				ScheduleUtils.updateScheduleStatus(new long[] { scheduleId }, scheduleStatus);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> Schedule status update ==> ", e);
			}
			Map obj = (Map) notifyMap.get("NCMPushNotification_Obj");
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "Task_Input", true);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in handleUpdateSchedule ==> ", e);
		}
	}

	/**
	 * Removes every schedule whose ID is in scheduleIds through ScheduleUtils.
	 */
	private void handleDeleteSchedule(HashMap<String, Object> notifyMap) {
		long[] scheduleIdArray = (long[]) notifyMap.get("scheduleIds");
		try {
			ScheduleUtils.deleteSchedules(scheduleIdArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the listed schedules now, passing along who triggered them.
	 */
	private void handleExecuteSchedule(HashMap<String, Object> notifyMap) {
		long[] scheduleIdArray = (long[]) notifyMap.get("scheduleIds");
		String invokedByDetails = (String) notifyMap.get("invokedByDetails");
		try {
			RESTApiQueryUtil.getInstance().executeSchedule(scheduleIdArray, invokedByDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies ACTION_TYPE to the listed schedules and writes the schedule rows sent with the
	 * message.
	 */
	private void handleEnableSchedule(HashMap<String, Object> notifyMap) {
		long[] scheduleIdArray = (long[]) notifyMap.get("scheduleIds");
		String actionType = (String) notifyMap.get("ACTION_TYPE");
		try {
			if (actionType.equals("ENABLE")) {
				// If any schedule in the list awaits download approval, the whole request is
				// dropped and nothing is enabled or written.
				if (DownloadRequestUtil.getInstance().isWaitingForApproval_Schedule(scheduleIdArray)) {
					return;
				}
				for (int i = 0; i < scheduleIdArray.length; ++i) {
					long scheduleId = scheduleIdArray[i];
					com.adventnet.persistence.DataObject deviceDetails = DevicePollingUtils.getInstance().getScheduleDetailsByScheduleId(scheduleId);
					// Schedules with no devices are removed from the array. For example, with [5,
					// 7, 9] and 7 empty, the array becomes [5, 9] and i is stepped back so index
					// 1, now 9, is checked next.
					if (RESTApiQueryUtil.getInstance().isDeviceEmpty(deviceDetails)) {
						scheduleIdArray = ArrayUtils.removeElement(scheduleIdArray, scheduleId);
						// the next element has shifted into the current index
						i--;
					}
				}
			}
			ScheduleUtils.updateScheduleStatus(scheduleIdArray, actionType);
			com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("scheduleDObj");
			DataAccess.update(dObj);
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD", "Scheduled_Task", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores an uploaded configlet file in the template folder, refusing names that resolve
	 * outside it or files already tied to another schedule.
	 */
	private void handleUploadConfigletFile(HashMap<String, Object> notifyMap) {
		byte[] fileContents = (byte[]) notifyMap.get("fileContents");
		String fileName = (String) notifyMap.get("fileName");
		boolean isUseFirstRow = (boolean) notifyMap.get("isUseFirstRow");
		String scheduleId = (String) notifyMap.get("scheduleId");
		try {
			String filePath = CustomTemplateUtil.getInstance().getTemplateFileLocation();
			String fileNameToStore = filePath + File.separator + fileName;
			File file = new File(fileNameToStore);
			File baseDir = new File(filePath + File.separator).getCanonicalFile();
			// Both paths are made canonical before comparing, so a name such as ../x.txt resolves
			// outside baseDir and is refused.
			if (fileName == null || !file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
				LOGGER.log(Level.SEVERE, "FILE {0} IS OUTSIDE THE TEMPLATE FOLDER..CANT BE UPLOADED..", fileNameToStore);
				return;
			}
			String fileScheduleName = CustomTemplateUtil.getInstance().getScheduleNameOfFile(fileName);
			String schName = "";
			// The values "null" and "new" mean the file has no saved schedule yet, so schName
			// stays empty.
			if (scheduleId != null && scheduleId.length() > 0 && !scheduleId.equals("null") && !scheduleId.equals("new")) {
				schName = NCMServerUtil.getScheduleName(new Long(scheduleId));
			}
			// An existing file may be overwritten only by the schedule it is already associated
			// with.
			if (file.exists() && fileScheduleName != null && !fileScheduleName.equals(schName)) {
				LOGGER.log(Level.ALL, "FILE {0}  ALREADY ASSCOICATED TO {1}..CANT BE UPLOADED..", new String[] { fileNameToStore, fileScheduleName });
				return;
			}
			RESTApiQueryUtil.getInstance().writeIntoFile(fileContents, file, isUseFirstRow);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebroadcasts under this listener's module ID.
	 */
	private void distributeData(DataObject dataObject, String regionID) {
		distributeData(dataObject, regionID, 2602);
	}

	/**
	 * Sends dataObject to every region ID from NCMEEUtil except regionID. With regions [A, B, C]
	 * and origin B, it sends to A and C; a null regionID matches none, so all regions get it. An
	 * exception from one send ends the loop for the remaining regions.
	 */
	public static void distributeData(DataObject dataObject, String regionID, int dataTransferId) {
		try {
			List<String> probeRegion = NCMEEUtil.getInstance().getRegionIds();
			Iterator<String> iter = probeRegion.iterator();
			while (iter.hasNext()) {
				String probe = iter.next();
				if (!probe.equals(regionID)) {
					ITOMEEDataTransfer.getInstance().sendData(probe, dataObject, dataTransferId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a role 2 server stores the received CIS IOS policy data; other roles ignore the
	 * message.
	 */
	private void updateCisIosPolicyTransfer(HashMap<String, Object> notifyMap) {
		try {
			if (NmsUtil.getServerRole() == 2) {
				ComplianceUtil.getInstance().updateCISIosPolicyData(notifyMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only role 1 answers a request, and only when it names a region; the query IDs in DataObject
	 * are sent back to that region after a delay.
	 */
	private void handleCisIosPolicyTransfer(HashMap<String, Object> notifyMap, String regionId) {
		try {
			if (NmsUtil.getServerRole() == 1) {
				if (regionId != null && !regionId.equals("")) {
					List queryIds = (List) notifyMap.get("DataObject");
					ComplianceUtil.getInstance().sendCisIOSPolicyToProbeWithDelay(regionId, queryIds);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must match the ID used for registration and distribution so messages reach this listener.
	 */
	@Override
	public int getModuleID() {
		return 2602;
	}

	/**
	 * Deregisters from the same component chosen at registration, then clears the singleton so the
	 * next getInstance builds and registers a new listener.
	 */
	@Override
	public void shutDown() {
		if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
			SPPNOCHandler.getInstance().deRegister(2602);
		} else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
			NOCServerCommAPI.getInstance().deRegister(2602);
		}
		instance = null;
	}

	/**
	 * ResourceObject may carry an update object, an add object or both; each is applied only when
	 * present, and the update runs first.
	 */
	private void handleAddUpdateCustomColumn(HashMap<String, Object> notifyMap) {
		try {
			HashMap map = (HashMap) notifyMap.get("ResourceObject");
			com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) map.get("CUSTOM_COLUMN_UPDATE_OBJECT");
			if (dObj != null) {
				DataAccess.update(dObj);
			}
			dObj = (com.adventnet.persistence.DataObject) map.get("CUSTOM_COLUMN_ADD_OBJECT");
			if (dObj != null) {
				DataAccess.add(dObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
