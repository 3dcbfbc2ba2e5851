/*
 * Tracks, for each settings group, whether a probe has modified that setting locally and so
 * whether syncing from the central server may apply it. A lazily created shared instance loads the
 * ProbeSettingsStatus table into settingsSyncMap, mapping setting name to IS_MODIFIED.
 * isSettingsSyncAllowed reads that map. modifySettingsSyncValue updates the table row, the map
 * and, when centralized configuration is enabled, the central server. The map reflects the table
 * as loaded on the first getInstance call plus later changes made through modifySettingsSyncValue.
 */
package com.me.opmanager.itomee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.itomee.cc.CCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.NotSerializableException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EESettingsSyncUtil {
	
	
	public static EESettingsSyncUtil util = null;
	private String settingsSyncTableName = "ProbeSettingsStatus";
	private String settingsNameColumn = "SETTINGSNAME";
	private String isLocallyModifiedColumn = "IS_MODIFIED";
	
	public Map<String, Boolean> settingsSyncMap = null;
	
	/**
	 * The table is loaded only when the instance is first created, not on later calls.
	 */
	public static EESettingsSyncUtil getInstance() {
		if(util == null) {
			util = new EESettingsSyncUtil();
			util.getSettingsSyncValues();
		}
		return util;
	}
	
	public static boolean isSettingsSyncAllowedForCentral() {
		return EEFrameworkUtil.isBasicSyncSettingsEnabledCentral();
	}
	
	public static boolean isValidProbeForSettingsSync() {
		return NmsUtil.isOPMProbe_OR_OPMPlusProbe;
	}
	
	/**
	 * True for server role 2 or for a collector server, false otherwise.
	 */
	public static boolean isValidProbeForSeveritySettingsSync() {
		if(2 == NmsUtil.getServerRole()) {
			return true;
		}
		if(NFAEEUtil.getInstance().isCollectorServer()) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only if the table has at least one row. Any exception, such as an unknown table, is
	 * reported as false.
	 */
	public boolean checkDataExistsInTable(String tableName) {
		SelectQuery selectQuery = null;
		DataObject dataObj = null;
		Iterator iterator = null;
		try{
			selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(new Column(tableName, "*"));
			dataObj = DataAccess.get(selectQuery);
			iterator = dataObj.getRows(tableName);
			if(!iterator.hasNext()) {
				return false;
			}
			
		} catch (Exception e) {
			OpManagerLogger.printLog(1,"EESettingsSyncUtil.checkDataExistsInTable() : Exception occurred :: "+e.getMessage());
			return false;
		}
		return true;
	}
	
	private void getSettingsSyncValues() {
		// The map is created before the query, so if loading fails it is left empty rather than
		// null.
		settingsSyncMap = new HashMap<>();
		try {
			SelectQuery settingsSyncSQ = new SelectQueryImpl(Table.getTable(settingsSyncTableName));
			settingsSyncSQ.addSelectColumn(new Column(settingsSyncTableName, "*"));
			
			DataObject settingsSyncDO = DataAccess.get(settingsSyncSQ);
			Iterator<Row> iterator =  settingsSyncDO.getRows(settingsSyncTableName);
			while (iterator.hasNext()) {
				Row resultRow= iterator.next();
				settingsSyncMap.put((String) resultRow.get(settingsNameColumn), (Boolean) resultRow.get(isLocallyModifiedColumn));
			}
		} catch (Exception ex) {
			OpManagerLogger.printLog(1,"EESettingsSyncUtil.getSettingsSyncValues() : Exception occurred :: "+ex.getMessage());
		}
	}
	
	/**
	 * Sync is allowed only for a setting known in the map whose IS_MODIFIED is false. Locally
	 * modified settings, unknown settings and servers that are not valid probes all give false.
	 */
	public boolean isSettingsSyncAllowed(String settingName) {
		if(isValidProbeForSettingsSync() && settingsSyncMap != null) {
			if(settingsSyncMap.containsKey(settingName)) {
		        if(settingsSyncMap.get(settingName)) {
		            return false;
		        } else {
		            return true;
		        }
			}
		}
        return false;
    }
	
	/**
	 * Only an existing row is updated; a setting missing from the table is not inserted, and the
	 * map entry is replaced only if present. The central server is still notified in both cases.
	 * Any exception is logged and swallowed.
	 */
	public void modifySettingsSyncValue(String settingName,boolean isModified) {
		try {
			if(isValidProbeForSettingsSync()) {
				OpManagerLogger.printLog(1,"EESettingsSyncUtil.modifySettingsSyncValue() :: "+settingName+" is modified locally, updating cache and table.");
				SelectQuery sq = new SelectQueryImpl(new Table(settingsSyncTableName));
				sq.addSelectColumn(new Column(settingsSyncTableName,"*"));
				sq.setCriteria(new Criteria(new Column(settingsSyncTableName,settingsNameColumn), settingName, 0));
				DataObject dObj = DataAccess.get(sq);
				if(!dObj.isEmpty()) {
					Row row = dObj.getRow(settingsSyncTableName);
					row.set(settingsNameColumn, settingName);
					row.set(isLocallyModifiedColumn, isModified);
					dObj.updateRow(row);
					DataAccess.update(dObj);
				}
				if(settingsSyncMap.containsKey(settingName)) {
					settingsSyncMap.replace(settingName, isModified);
				}
				
				// Updating centralized server with modified status
				updateCentralWithLocallyModifiedStatus(settingName, isModified);
			}

		}catch(Exception ex) {
			OpManagerLogger.printLog(1,"EESettingsSyncUtil.modifySettingsSyncValue() : Exception occurred :: "+ex.getMessage());
		}
		
	}
	
	/**
	 * Records the status through CCHandler, and when this server is a probe, also sends an
	 * "update" message with the module, setting, flags and region ID. Nothing is sent when
	 * centralized configuration is disabled.
	 */
	private void updateCentralWithLocallyModifiedStatus(String settingName, boolean isModified) throws NotSerializableException {
		CCHandler ccHandler = CCHandler.getInstance();
		if(ccHandler != null && ccHandler.isCentralizedConfigEnabled) {
			ccHandler.updateProbeSpecificModifiedStatus("SETTINGS", settingName, isModified);
			if(NmsUtil.isProbe) {
				Map dataMap = new HashMap();
				dataMap.put("module","SETTINGS");
				dataMap.put("settingName",settingName);
				dataMap.put("isModified",String.valueOf(isModified));
				dataMap.put("isProbeModified","true");
				dataMap.put("regionID", NOCServerCommAPI.getInstance().getRegionID());
				ITOMEEDataTransfer.getInstance().sendData("update", dataMap, 30, null, 1);
			}
		}
	}
	
	public Map getSettingsSyncMap() {
		return settingsSyncMap;
	}

}
