/*
 * Receives configlet and configlet-group change messages on module ID 2611 and applies them to the
 * local database. getInstance creates the single listener, whose constructor registers it with
 * SPPNOCHandler or NOCServerCommAPI depending on the server role; shutDown deregisters it and
 * clears the singleton. setRequest unpacks the message map, adds the sender's region ID, and
 * dispatches on the operation code to a handler that applies a persistence DataObject or Criteria
 * through DataAccess and pushes a grid refresh. At server role 1, pro-configlet adds and edits are
 * also forwarded through NCMEESettingsListener, and sync requests are answered by sending matching
 * template rows back to the requesting region.
 */
package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.NCMPushNotificationUtil;
import com.adventnet.ncm.api.NCMSelectQueryUtil;
import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The <code>NCMEEConfigletsListener</code> class is used to notify
 * all the NCM Configlet operations to NMS mananger and it then sends the message 
 * to all the probes.
 */

public class NCMEEConfigletsListener implements ModuleListener {

	/**
	 * Keys of the message map that setRequest and the handlers read; senders must use the same
	 * strings.
	 */
	public static final String OPERATION_TYPE_STRING = "OperationType";
	public static final String DATA_OBJECT_STRING = "DataObject";
	public static final String DATA_OBJECT_UPDATE_STRING = "Update_DataObject";
	public static final String DATA_CRI_STRING = "Criteria";
	public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";
	/**
	 * Operation codes carried under OperationType and matched in the setRequest switch; any other
	 * value falls to the default branch and is still acknowledged.
	 */
	public static final int OPERATION_ADD_CONFIGLETGROUP = 1;
	public static final int OPERATION_EDIT_CONFIGLETGROUP = 2;
	public static final int OPERATION_DELETE_CONFIGLETGROUP = 3;
	public static final int OPERATION_ADD_PROCONFIGLET = 4;
	public static final int OPERATION_EDIT_PROCONFIGLET = 5;
	public static final int SYNC_CONFIGLETS_OPERATION = 6;
			
	/**
	 * Lazily created by getInstance and reset to null by shutDown, so the next getInstance builds
	 * a new listener and registers it again.
	 */
	private static NCMEEConfigletsListener instance=null;

	/**
	 * Creates a new instance of <code>NCMEEConfigletsListener</code> class;
	 */
	private NCMEEConfigletsListener() {
		// Registration happens only here, so it runs once per created instance.
		registerForResponse();
	}

	/**
	 * Synchronized so that concurrent first calls create one instance and register only once.
	 */
	public static synchronized NCMEEConfigletsListener getInstance() {
		if (instance == null) {
			instance = new NCMEEConfigletsListener();
		}
		return instance;
	}

	/**
	 * Role 1 registers with SPPNOCHandler and role 2 with NOCServerCommAPI, both under ID 2611;
	 * any other role or an invalid installation registers nothing, and an exception is only
	 * printed, so the instance is still created.
	 */
	private void registerForResponse() {
		try {
			if (NCMEEUtil.getInstance().isValidInstallation() && (1 == NmsUtil.getServerRole())) {
				SPPNOCHandler.getInstance().registerForNotification(
						2611, this);
			} else if (NCMEEUtil.getInstance().isValidInstallation() && (2 == NmsUtil.getServerRole())) {
				NOCServerCommAPI.getInstance().registerForNotification(
						2611, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The payload must be a HashMap holding an Integer under OperationType; if that entry is
	 * missing, unboxing throws before any handler runs.
	 */
	public Properties setRequest(DataObject dataObject) {
		HashMap<String, Object> notifyMap = (HashMap) dataObject.getObjectData();
		int operationType = (int) notifyMap.get(this.OPERATION_TYPE_STRING);
		String regionId = dataObject.getRegionID();
		// The region ID is stored in the map so that handleSyncConfiglet knows which region to
		// reply to.
		if(regionId != null) {
			notifyMap.put("regionId", regionId);
		}
		switch (operationType) {
		case OPERATION_ADD_CONFIGLETGROUP:
			handleAddConfigletGroup(notifyMap);
			break;
		case OPERATION_EDIT_CONFIGLETGROUP:
			handleEditConfigletGroup(notifyMap);
			break;
		case OPERATION_DELETE_CONFIGLETGROUP:
			handleDeleteConfigletGroup(notifyMap);
			break;
		case OPERATION_ADD_PROCONFIGLET:
			handleAddProConfiglet(notifyMap);
			// Only at role 1 is the whole incoming message forwarded, and this happens even when
			// the local add was skipped for a duplicate name.
			if (1 == NmsUtil.getServerRole()) {
				this.distributeData(dataObject, dataObject.getRegionID());
			}
			break;
		case OPERATION_EDIT_PROCONFIGLET:
			handleEditProConfiglet(notifyMap);
			if (1 == NmsUtil.getServerRole()) {
				this.distributeData(dataObject, dataObject.getRegionID());
			}
			break;
		case SYNC_CONFIGLETS_OPERATION:
			handleSyncConfiglet(notifyMap);
			break;
		default:
			break;
		}
		// Each handler catches its own exceptions, so a failed database change still yields an
		// acknowledgement.
		return EEFrameworkUtil.sendACKResponse();
	}
	
	/**
	 * Applies the update DataObject, deletes the rows matched by the Criteria, then adds the
	 * DataObject; the add comes after the delete, so new rows that match delCri are not removed.
	 */
	private void handleEditProConfiglet(HashMap<String, Object> notifyMap) {
		try {
				
					com.adventnet.persistence.DataObject dObj_add = (com.adventnet.persistence.DataObject) notifyMap
							.get(this.DATA_OBJECT_STRING);
					com.adventnet.persistence.DataObject dObj_update = (com.adventnet.persistence.DataObject) notifyMap
							.get(this.DATA_OBJECT_UPDATE_STRING);
					Row row = dObj_update.getFirstRow("NCMTemplate");
					List uniqueNames = NCMEEUtil.getInstance().getUniqueKeys("NCMTemplate","TEMPLATE_NAME");
					Long templateId = (Long) row.get("TEMPLATE_ID");
					String existingName =  CustomTemplateUtil.getInstance().getTemplateName(templateId);
					String templateName = row.get("TEMPLATE_NAME").toString();
					Criteria delCri = (Criteria) notifyMap.get(DATA_CRI_STRING);
					// Example: if the name is unchanged, the edit is applied; if the template is
					// renamed to a name no template has, it is applied; if it is renamed to
					// another template's name, or the name is blank, nothing is written.
					if((templateName != null && !templateName.trim().isEmpty()) && (templateName.equals(existingName) || !uniqueNames.contains(templateName))) {
						DataAccess.update(dObj_update);
						DataAccess.delete(delCri);
						DataAccess.add(dObj_add);
					}
					// The grid notification is pushed even when the edit was skipped.
					NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD","NCMTemplate");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleAddProConfiglet(HashMap<String, Object> notifyMap) {
		try {
				com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap
						.get(this.DATA_OBJECT_STRING);
				Row row = dObj.getFirstRow("NCMTemplate");
				List uniqueNames = NCMEEUtil.getInstance().getUniqueKeys("NCMTemplate","TEMPLATE_NAME");

				// A template whose name already exists is ignored, and no grid notification is
				// sent for it.
				if(!uniqueNames.contains(row.get("TEMPLATE_NAME")) ) {
					DataAccess.add(dObj);
					NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD","NCMTemplate");
				}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleEditConfigletGroup(HashMap<String, Object> notifyMap) {
		try {
			com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap
					.get(this.DATA_OBJECT_STRING);
			// Requires an AdditionalParameters map holding a Long queryId and an updatedQuery; the
			// rows are updated before the stored select query is replaced.
			Map queryMap = (Map) notifyMap
					.get(this.ADDITIONAL_PARAMETERS_STRING);
			long queryId = (long) queryMap.get("queryId");
			SelectQuery updatedQuery = (SelectQuery) queryMap
					.get("updatedQuery");
			DataAccess.update(dObj);
			NCMSelectQueryUtil.updateSelectQuery(queryId, updatedQuery);
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD","NCMConfigletGroup");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleDeleteConfigletGroup(HashMap<String, Object> notifyMap) {
		try {
			Criteria cri = (Criteria) notifyMap.get(DATA_CRI_STRING);
			// Deletes whatever rows the criteria matches, without checking first that any exist.
			DataAccess.delete(cri);
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("DELETE","NCMConfigletGroup");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleAddConfigletGroup(HashMap<String, Object> notifyMap) {
		try {
			com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap
					.get(this.DATA_OBJECT_STRING);
			DataAccess.add(dObj);
			NCMPushNotificationUtil.getInstance().crudAlertInstantlyNCMGrid("ADD","NCMConfigletGroup");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * At role 1 this answers a sync request by sending the matching templates back to the
	 * requesting region; on any other role it stores the rows received in such a reply.
	 */
	private void handleSyncConfiglet(HashMap<String, Object> notifyMap)
	{
		
		String probeName = null;
		try
		{
		if(NmsUtil.getServerRole()==1)
		{
			probeName = (String) notifyMap.get("regionId");			
			
			Map probeConfigletMap = (Map) notifyMap
					.get("PROBE_CONFIGLET_DETAILS");
			
			OpManagerLogger.DISTOUT.log("### Configlet Details from Probe ::: "+probeName+"::: "+probeConfigletMap,3);
			
			com.adventnet.persistence.DataObject configletDataObject = getConfigletDataObject(probeConfigletMap);
			OpManagerLogger.DISTOUT.log("### DO for configlet update::: "+configletDataObject,4);
			
			// The reply reuses SYNC_CONFIGLETS_OPERATION, so the receiver's setRequest routes it
			// back into this method, and on a server whose role is not 1 it takes the else branch.
			HashMap<String, Object> distributeData = new HashMap<String, Object>();
			distributeData.put(this.OPERATION_TYPE_STRING, NCMEEConfigletsListener.SYNC_CONFIGLETS_OPERATION);
			distributeData.put(this.DATA_OBJECT_STRING, configletDataObject);
			
			DataObject dataObj = DataObjectUtil.getDataObject(distributeData);
			ITOMEEDataTransfer.getInstance().sendData(probeName, dataObj, 2611);
			
		}
		else
		{
			com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap
					.get(this.DATA_OBJECT_STRING);

			OpManagerLogger.DISTOUT.log("### Configlet Details obtained from central are getting updated in probe",3);
			
			OpManagerLogger.DISTOUT.log("### DO to be updated::: "+dObj,4);
			// Received rows are inserted with DataAccess.add rather than merged with update.
			DataAccess.add(dObj);
			
			OpManagerLogger.DISTOUT.log("### Configlet Details updated in probe",3);
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects CONFIGLET_ID_LIST and CONFIGLET_NAME_LIST in the map; if either is absent, toArray
	 * throws a NullPointerException, which handleSyncConfiglet catches, so no reply is sent.
	 */
	private com.adventnet.persistence.DataObject getConfigletDataObject(
			Map probeConfigletMap) throws Exception {
		
		SelectQuery sq = new SelectQueryImpl(new Table("NCMTemplate"));
		
		List<Long> probeConfigletIdList = (List<Long>)probeConfigletMap.get("CONFIGLET_ID_LIST");
		List<String> probeConfigletNameList = (List<String>)probeConfigletMap.get("CONFIGLET_NAME_LIST");
		
		// All columns of the seven tables are selected, so the result carries each template
		// together with its dependent rows, ready for DataAccess.add on the receiving side.
		sq.addSelectColumn(new Column("NCMTemplate", "*"));
		sq.addSelectColumn(new Column("NCMDeviceCustomTemplate", "*"));
		sq.addSelectColumn(new Column("NCMSysOIDCustomTemplate", "*"));
		sq.addSelectColumn(new Column("NCMDeviceSyslogTemplate", "*"));
		sq.addSelectColumn(new Column("NCMConfigletVariables", "*"));
		sq.addSelectColumn(new Column("NCMVariableSelectionValues", "*"));
		sq.addSelectColumn(new Column("NCMVariableRegex", "*"));
		
		// The joins form a tree: NCMTemplate to NCMDeviceCustomTemplate to
		// NCMSysOIDCustomTemplate, NCMTemplate to NCMDeviceSyslogTemplate, and NCMTemplate's
		// TEMPLATE_ID to NCMConfigletVariables' CONFIGLETID, which in turn joins to the
		// selection-value and regex tables by VARIABLE_ID.
		sq.addJoin(new Join("NCMTemplate", "NCMDeviceCustomTemplate", new String[]{"TEMPLATE_ID"}, new String[] { "TEMPLATE_ID" }, 1));
		sq.addJoin(new Join("NCMDeviceCustomTemplate", "NCMSysOIDCustomTemplate", new String[]{"DEVICECUSTOMTEMPLATE_ID"}, new String[] { "DEVICECUSTOMTEMPLATE_ID" }, 1));
		sq.addJoin(new Join("NCMTemplate", "NCMDeviceSyslogTemplate", new String[]{"TEMPLATE_ID"}, new String[] { "TEMPLATE_ID" }, 1));
		
		sq.addJoin(new Join("NCMTemplate", "NCMConfigletVariables", new String[]{"TEMPLATE_ID"}, new String[] { "CONFIGLETID" }, 1));
		sq.addJoin(new Join("NCMConfigletVariables", "NCMVariableSelectionValues", new String[]{"VARIABLE_ID"}, new String[] { "VARIABLE_ID" }, 1));
		sq.addJoin(new Join("NCMConfigletVariables", "NCMVariableRegex", new String[]{"VARIABLE_ID"}, new String[] { "VARIABLE_ID" }, 1));
		
		Criteria criteria1 = new Criteria(new Column("NCMTemplate","TEMPLATE_NAME"),probeConfigletNameList.toArray(),9);
		Criteria criteria2 = new Criteria(new Column("NCMTemplate","TEMPLATE_ID"),probeConfigletIdList.toArray(),9);
		
		// The two conditions are joined with and, so a template row is returned only when it
		// satisfies both the name condition and the ID condition.
		sq.setCriteria(criteria1.and(criteria2));
		
		com.adventnet.persistence.DataObject dobj = DataAccess.get(sq);
		
		 return dobj;
	}

	private void distributeData(DataObject dataObject, String regionID) {
		NCMEESettingsListener.getInstance();
		// Forwards the original message through NCMEESettingsListener, tagged with this listener's
		// module ID.
		NCMEESettingsListener.distributeData(dataObject, regionID, this.getModuleID());
	}

	public int getModuleID() {
		// The same ID is used for registration, deregistration and sendData.
		return 2611;
	}
	
	/**
	 * Uses the same role checks as registerForResponse; clearing instance lets a later getInstance
	 * build a new listener and register it again.
	 */
	public void shutDown() {
		if (NCMEEUtil.getInstance().isValidInstallation() && (1 == NmsUtil.getServerRole())) {
			SPPNOCHandler.getInstance().deRegister(2611);
		} else if (NCMEEUtil.getInstance().isValidInstallation() && (2 == NmsUtil.getServerRole())) {
			NOCServerCommAPI.getInstance().deRegister(2611);
		}
		instance = null;
	}
}
