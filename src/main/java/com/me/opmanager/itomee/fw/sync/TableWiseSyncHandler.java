/*
 * Runs a configured read-only SQL query for one module, compares the rows seen on the central
 * server with those seen on a probe, and pushes re-sync operations for any differences. getData
 * keys each row by its NAME column and records the column names in columnMap; compareData turns
 * two such maps into numbered slots, with even slots holding central values, odd slots holding
 * probe values for keys whose rows differ, and two trailing slots for keys found on only one side.
 * performAction chooses the re-sync calls by module, and many cases go through handleBasicSync and
 * reSyncTable, which read the local row and send it as an add, an update or a delete criteria.
 * columnMap and the two missed-slot indexes are instance state set by getData. compareData,
 * performAction and handleBasicSync therefore need getData to have run on the same instance first;
 * addDataInReport calls getData(-1) itself when columnMap is still empty.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.switchstack.SwitchStackUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TableWiseSyncHandler implements SyncHandler {

	/**
	 * Maps each 1-based result column index to its column name, taken from the result metadata in
	 * getData. It is never cleared, so each call overwrites the same indexes. compareData iterates
	 * its keys to pick which list positions to compare, and its size fixes the report header count
	 * and both missed-slot indexes.
	 */
	private Map<Integer, String> columnMap = new HashMap<Integer, String>();

	/**
	 * module selects the performAction branch and appears in every log line. baseQuery runs as is
	 * on probe setups, and probeCriteria is appended to it only on central setups, where its
	 * placeholders are bound in getData.
	 */
	String module, baseQuery, probeCriteria;
	/**
	 * Both are set at the end of a successful getData to 2n and 2n+1 for n result columns; with 4
	 * columns they are 8 and 9, right after the pair slots 0 to 7. Until then both are 0.
	 */
	private int missedInProbeColumnIndex, missedInCentralColumnIndex;

	/**
	 * getData calls probeCriteria.contains on every run, so probeCriteria must not be null even on
	 * a probe, where the criteria text is never appended.
	 */
	public TableWiseSyncHandler(String module, String baseQuery, String probeCriteria) {
		this.module = module;
		this.baseQuery = baseQuery;
		this.probeCriteria = probeCriteria;
	}

	@Override
	public String getModule() {
		return module;
	}

	/**
	 * Builds a map from each row's NAME value to the list of all its column values as strings, in
	 * select order. As a side effect it refreshes columnMap and the missed-slot indexes that the
	 * other methods read.
	 */
	@Override
	public Map getData(long probeID) throws Exception {
		Map deviceMap = new HashMap();
		// Central setups append the probe criteria, whose one or two placeholders are bound
		// further down; probe setups run the base query with no parameters bound.
		String query = baseQuery;
		if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
			query += " " + probeCriteria;
		}
		// isQueryVulnerable returns true only when every statement piece passes the select and
		// read-only checks, so this branch rejects a failing query, logs it and throws before
		// anything executes.
		if (!isQueryVulnerable(query)) {
			OpManagerLogger.DISTERR.fail("Module :: " + module + " :: Query is vulnerable :: " + query, null);
			throw new Exception("Query is vulnerable");
		}

		// make sure the switch stack utility is initialized before the query runs
		if("SwitchStackDetails".equals(module) && NmsUtil.isProbe){
			SwitchStackUtil.getInstance();
		}


		// The match is case-sensitive, so only a lowercase "between" in the criteria selects the
		// two-parameter range binding below; anything else binds a single probe ID.
		boolean isBetweenUsed = false;
		if (probeCriteria.contains("between")) {
			isBetweenUsed = true;
		}
		ResultSet rs = null;
		try {
			PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
			if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
				if (isBetweenUsed) {
					// IDs below 10000000000 start the range at 1, and the range always spans
					// 10000000000 values. For example, probeID 3 binds 1 to 10000000000, and
					// probeID 20000000000 binds 20000000000 to 29999999999.
					long startID = probeID;
					if (startID < 10000000000L) {
						startID = 1;
					}
					long batchIDEnd = startID + 9999999999L;
					ps.setLong(1, startID);
					ps.setLong(2, batchIDEnd);
				} else {
					ps.setLong(1, probeID);
				}
			}

			rs = NmsUtil.relapi.executeQuery(ps);
			ResultSetMetaData meta = rs.getMetaData();
			int columnCount = meta.getColumnCount();
			// Column names are read on every call, so columnMap follows the shape of the query
			// most recently run on this instance.
			for (int index = 1; index <= columnCount; index++) {
				columnMap.put(index, meta.getColumnName(index));
			}
			while (rs.next()) {
				List deviceList = new ArrayList();
				for (int index = 1; index <= columnCount; index++) {
					// String.valueOf turns a SQL NULL into the text "null", so compareData
					// compares plain strings and never meets a null value. List position is the
					// column index minus 1.
					deviceList.add(index - 1, String.valueOf(rs.getObject(index)));
				}
				// The key comes from the NAME column, so the query must select a column with that
				// name, or getString throws and the error path below logs and rethrows it. When
				// two rows share a NAME, the later row replaces the earlier one.
				deviceMap.put(rs.getString("NAME"), deviceList);
			}
		} catch (Exception e) {
			// The exception is logged with the full query and rethrown, so a failed run never
			// reaches the index updates below. The finally block closes the result set and ignores
			// any failure while closing.
			OpManagerLogger.DISTERR.fail("Error occurred : for Query :: " + query, e);
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {

			}
		}
		// With 3 columns, the pair slots are 0 to 5, so the missed-in-probe list goes to slot 6
		// and the missed-in-central list to slot 7.
		missedInProbeColumnIndex = columnMap.size() * 2;
		missedInCentralColumnIndex = columnMap.size() * 2 + 1;
		return deviceMap;
	}

	/**
	 * Lists the keys present on both sides whose column strings differ, in slot pairs, and then
	 * the keys present on only one side. Both input lists must have at least as many entries as
	 * columnMap, which holds the columns of the last getData on this instance.
	 */
	@Override
	public Map compareData(Map<String, List> centralData, Map<String, List> probeData) {
		// The key sets are copied into new lists, so removing matched keys here leaves the
		// caller's maps untouched. Whatever stays in each copy is present on that side only.
		List centralDevices = new ArrayList(centralData.keySet());
		List probeDevices = new ArrayList(probeData.keySet());
		Map syncData = new HashMap();
		int maxColumnPosition = 0;
		for (Map.Entry<String, List> entry : probeData.entrySet()) {
			String deviceName = entry.getKey();
			if (centralData.containsKey(deviceName)) {
				centralDevices.remove(deviceName);
				probeDevices.remove(deviceName);
				List probeDeviceDetails = probeData.get(deviceName);
				List centralDeviceDetails = centralData.get(deviceName);
				//Before inserting/Updating the device details, Comparing if any of the device details are not matching then inserting the details with column details.
				//Considering the common column details in central and probe collection.
				boolean hasMisMatch = false;
				// The first pass only finds out whether any column differs and stops at the first
				// difference. The second pass then records every column, so each slot gets exactly
				// one entry per mismatched key.
				for (int index : columnMap.keySet()) {
					String probeDeviceData = (String) probeDeviceDetails.get(index - 1);
					String centralDeviceData = (String) centralDeviceDetails.get(index - 1);
					if (!probeDeviceData.equals(centralDeviceData)) {
						hasMisMatch = true;
						break;
					}
				}

				if (hasMisMatch) {
					for (int index : columnMap.keySet()) {
						index = index - 1;
						String probeDeviceData = (String) probeDeviceDetails.get(index);
						String centralDeviceData = (String) centralDeviceDetails.get(index);
						// index is now zero-based, so column position p fills slots 2p for the
						// central value and 2p+1 for the probe value. For example, the third
						// column (index 2) fills slots 4 and 5.
						int columnStartPosition = (index + 1) * 2 - 2;
						if (syncData.containsKey(columnStartPosition)) {
							List data = (List) syncData.get(columnStartPosition);
							// Appending keeps the slots aligned: the i-th entry of every slot
							// belongs to the same mismatched key. PolledDataProps and the VMware
							// cases in performAction rely on this.
							data.add(data.size(), centralDeviceData);
						} else {
							List data = new ArrayList();
							data.add(0, centralDeviceData);
							syncData.put(columnStartPosition, data);
						}

						columnStartPosition++;
						if (syncData.containsKey(columnStartPosition)) {
							List data = (List) syncData.get(columnStartPosition);
							data.add(data.size(), probeDeviceData);
						} else {
							List data = new ArrayList();
							data.add(0, probeDeviceData);
							syncData.put(columnStartPosition, data);
						}
						if (maxColumnPosition < columnStartPosition) {
							maxColumnPosition = columnStartPosition;
						}
					}
				}
			}
		}
		// Both missed lists are stored even when empty, so performAction always finds them in a
		// map built here. Pair slots such as 0 exist only if at least one key mismatched, which is
		// why the cases null-check slot 0.
		syncData.put(missedInProbeColumnIndex, centralDevices);
		syncData.put(missedInCentralColumnIndex, probeDevices);
		OpManagerLogger.DISTERR.fail("Module :: " + module + " :: Missing in Probe or Stale in Central :: " + centralDevices, null);
		OpManagerLogger.DISTERR.fail("Module :: " + module + " :: Missing in Central  :: " + probeDevices, null);
		return syncData;
	}

	/**
	 * Dispatches on module; a module with no matching case does nothing, and the method always
	 * returns true. Slot 0 holds, for each mismatched key, the central value of the first selected
	 * column, which the cases use as the object name. The cases mostly use code 2 for mismatched
	 * entries, 3 for entries missed in the probe and 1 for entries missed in central.
	 */
	@Override
	public boolean performAction(Map<Integer, List> dataMap) {
		switch (module) {

			// Acts only on a probe: each mismatched interface is re-sent whole.
			case "InterfaceProps":
				if (NmsUtil.isProbe) {
					List<String> interfaceMismatchList = dataMap.get(0);
					if (interfaceMismatchList == null) {
						break;
					}
					for (String interfaceMOName : interfaceMismatchList) {
						EEDataSyncUtil.getInstance().reSyncMO(interfaceMOName);
						OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("Interface {0} MO Props are re send to Central ", interfaceMOName), 1);
					}
				}
				break;
			// Acts only on central. Slots 8 and 9 are the missed-in-probe and missed-in-central
			// lists when the query returns four columns (2*4 and 2*4+1). If slot 8 is absent, the
			// case ends before slot 9 is read.
			case "TopoUserProps":
				if (NmsUtil.isCentral) {
					List<String> toDeleteMOName = dataMap.get(8);
					if (toDeleteMOName == null) {
						break;
					}
					for (String moName : toDeleteMOName) {
						EEDataSyncUtil.getInstance().reSyncTopoUserProps(moName, 3);
					}
					List<String> toAddMOName = dataMap.get(9);
					if (toAddMOName == null) {
						break;
					}
					for (String moName : toAddMOName) {
						EEDataSyncUtil.getInstance().reSyncTopoUserProps(moName, 1);
					}
				}
				break;
			// Acts only on a probe, with the same whole-object re-send as InterfaceProps.
			case "DeviceProps": {
				if (NmsUtil.isProbe) {
					List<String> deviceMismatchList = dataMap.get(0);
					if (deviceMismatchList == null) {
						break;
					}
					for (String deviceMOName : deviceMismatchList) {
						EEDataSyncUtil.getInstance().reSyncMO(deviceMOName);
						OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("Devices {0} MO Props are re send to Central ", deviceMOName), 1);
					}
				}
			}
			break;
			// Runs on either role. The boolean argument is true for device custom fields and false
			// for interface custom fields.
			case "CustomFieldsDevices":
			case "CustomFieldsInterfaces": {
				List<String> deviceCUSMOList = dataMap.get(0);
				if (deviceCUSMOList != null) {
					OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action will be done for   :: " + deviceCUSMOList, 1);
					for (String deviceMOName : deviceCUSMOList) {
						if ("CustomFieldsDevices".equals(module)) {
							EEDataSyncUtil.getInstance().reSyncCustomFields(deviceMOName, true, 2);
						} else {
							EEDataSyncUtil.getInstance().reSyncCustomFields(deviceMOName, false, 2);
						}
					}
				}
				// The missed lists are iterated without a null check, which holds for maps from
				// compareData because it always stores both slots.
				List<String> missedCFDInProbe = dataMap.get(missedInProbeColumnIndex);
				for (String deviceMOName : missedCFDInProbe) {
					if ("CustomFieldsDevices".equals(module)) {
						EEDataSyncUtil.getInstance().reSyncCustomFields(deviceMOName, true, 3);
					} else {
						EEDataSyncUtil.getInstance().reSyncCustomFields(deviceMOName, false, 3);
					}
				}
				List<String> missedCFDInCentral = dataMap.get(missedInCentralColumnIndex);
				for (String deviceMOName : missedCFDInCentral) {
					if ("CustomFieldsDevices".equals(module)) {
						EEDataSyncUtil.getInstance().reSyncCustomFields(deviceMOName, true, 1);
					} else {
						EEDataSyncUtil.getInstance().reSyncCustomFields(deviceMOName, false, 1);
					}
				}
				OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Central list ::" + missedCFDInCentral, null);
				OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Probe list ::" + missedCFDInProbe, null);
			}
			break;
			// Acts only on central. Each slot 0 entry is paired by position with slot 7, the
			// probe-side value of the fourth selected column; the pairing is valid because
			// compareData appends one entry per mismatched key to every slot.
			case "PolledDataProps": {
				if (NmsUtil.isCentral) {
					List<String> pollIDList = dataMap.get(0);
					List<String> probePeriodData = dataMap.get(7);
					if (pollIDList == null || probePeriodData == null) {
						break;
					}
					for (int index = 0; index < pollIDList.size(); index++) {
						EEDataSyncUtil.getInstance().updatePDPeriod(pollIDList.get(index), probePeriodData.get(index));
					}
				}
				break;
			}
			// Runs on either role. The rows are looked up by MOID in HardwareInformation, with the
			// same 2/3/1 codes as the custom-field case.
			case "HardWareDetails": {
				List<String> hardwareMismatchMO = dataMap.get(0);
				if (hardwareMismatchMO != null) {
					OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action will be done for   :: " + hardwareMismatchMO, 1);
					for (String deviceMOName : hardwareMismatchMO) {
						EEDataSyncUtil.getInstance().reSyncTable(deviceMOName, "MOID", "HardwareInformation", 2);
					}
				}
				List<String> missedHWInProbe = dataMap.get(missedInProbeColumnIndex);
				for (String deviceMOName : missedHWInProbe) {
					EEDataSyncUtil.getInstance().reSyncTable(deviceMOName, "MOID", "HardwareInformation", 3);
				}
				List<String> missedHWInCentral = dataMap.get(missedInCentralColumnIndex);
				for (String deviceMOName : missedHWInCentral) {
					EEDataSyncUtil.getInstance().reSyncTable(deviceMOName, "MOID", "HardwareInformation", 1);
				}
				OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Central HW list ::" + missedHWInCentral, null);
				OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Probe HW list ::" + missedHWInProbe, null);
			}
			break;
			// Logs the three lists on any role but acts only on a probe. Mismatched objects are
			// re-sent as updates, objects only on the probe are re-sent as additions, and objects
			// only on central are reported as deletions.
			case "UrlObject": {
				OpManagerLogger.DISTOUT.log("UrlObject : entered the switch case : missedInCentralColumnIndex : " + String.valueOf(dataMap.get(missedInCentralColumnIndex)) + " : " + missedInCentralColumnIndex, 1);
				OpManagerLogger.DISTOUT.log("UrlObject : entered the switch case : missedInProbeColumnIndex : " + String.valueOf(dataMap.get(missedInProbeColumnIndex)) + " : " + missedInProbeColumnIndex, 1);
				OpManagerLogger.DISTOUT.log("UrlObject : entered the switch case : mismatch case : " + String.valueOf(dataMap.get(0)), 1);
				if (NmsUtil.isProbe) {
					List<String> urlMisMatchList = dataMap.get(0);
					if (urlMisMatchList != null && !urlMisMatchList.isEmpty()) {
						for (String urlObjName : urlMisMatchList) {
							EEDataSyncUtil.getInstance().reSyncUrlObj(urlObjName, "ReSyncMO");
							OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("UrlObject - {0} - Props are re send to Central for updation", urlObjName), 1);
						}
					}

					List<String> urlObjMissedInCentralList = dataMap.get(missedInCentralColumnIndex);

					if (urlObjMissedInCentralList != null && !urlObjMissedInCentralList.isEmpty()) {
						for (String urlObjName : urlObjMissedInCentralList) {
							EEDataSyncUtil.getInstance().reSyncUrlObj(urlObjName, "Added");
							OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("UrlObject - {0} - Props are re send to Central for addition", urlObjName), 1);
						}
					}
					List<String> urlObjStaleinCentralList = dataMap.get(missedInProbeColumnIndex);

					if (urlObjStaleinCentralList != null && !urlObjStaleinCentralList.isEmpty()) {
						for (String urlObjName : urlObjStaleinCentralList) {
							EEDataSyncUtil.getInstance().reSyncUrlObj(urlObjName, "Deleted");
							OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("UrlObject - {0} - Props are re send to Central for deletion", urlObjName), 1);
						}
					}
				}
			}
			break;

			// Each handleBasicSync call gives the key columns in the same order as the
			// "#opm#"-joined parts of the first selected column's value.
			case "ACIObject": {//for aci application
				this.handleBasicSync(dataMap, module, new String[]{"ACIID"});
				break;
			}
			case "APICObject": {//for aci application
				this.handleBasicSync(dataMap, module, new String[]{"APICID"});
				break;
			}
			case "ACIFabricObject": {//for aci application
				this.handleBasicSync(dataMap, module, new String[]{"ACIFABRICID"});
				break;
			}
			case "MerakiControllerDetails": {
				this.handleBasicSync(dataMap, module, new String[]{"MOID"});
				break;
			}
			case "MerakiCtrlrNetworkDetails": {
				// The same keys are synced twice: first against the ManagedObjectID table by MOID,
				// then against this module's table by NETWORKMOID.
				this.handleBasicSync(dataMap, "ManagedObjectID", new String[]{"MOID"});
				// handle the network table
				this.handleBasicSync(dataMap, module, new String[]{"NETWORKMOID"});
				break;
			}
			case "MerakiDeviceDetails": {
				this.handleBasicSync(dataMap, module, new String[]{"DEVICEMONAME"});
				break;
			}
			case "OPMDEVICEDETAILS": {
				this.handleBasicSync(dataMap, module, new String[]{"MOID"});
				break;
			}
			case "APDetails": {
				this.handleBasicSync(dataMap, module, new String[]{"MOID"});
				break;
			}
			case "WLCObject": {
				this.handleBasicSync(dataMap, module, new String[]{"NAME"});
				break;
			}
			case "SwitchStackDetails": {
				this.handleBasicSync(dataMap, module, new String[]{"MOID", "SWITCHINSTANCE"});
				break;
			}
			case "WLCSSIDLastPolledData": {
				this.handleBasicSync(dataMap, module, new String[]{"POLLID", "INSTANCE"});
				break;
			}
			case "WLCAPSSIDDetails": {
				this.handleBasicSync(dataMap, module, new String[]{"INSTANCE", "PARENTOBJ"});
				break;
			}
			case "WLCRogueAPDetails": {
				this.handleBasicSync(dataMap, module, new String[]{"INSTANCE", "PARENTKEY"});
				break;
			}
			case "WLCRogueAPMetrics": {
				this.handleBasicSync(dataMap, module, new String[]{"INSTANCE", "PARENTKEY"});
				break;
			}
			case "DataArchiveHistoricFiles": {
				// Synced only when central data retention is turned off; otherwise this module
				// does nothing.
				if (!com.adventnet.me.opmanager.server.dataarchiver.historic.HistoricDataConstants.enableCentralDataRetention) {

					this.handleBasicSync(dataMap, module, new String[]{"LOOKUPTABLENAME", "ARCHIVE_TIME", "STARTTIME"});
				}
				break;
			}

			/***** APM objects *****/
			case "APMObject": {
				// Acts only on an OPM or OPM Plus probe, with the same update, add and delete
				// mapping as UrlObject.
				if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
					List<String> apmMisMatchList = dataMap.get(0);

					if (apmMisMatchList != null && !apmMisMatchList.isEmpty()) {
						for (String apmObjName : apmMisMatchList) {
							EEDataSyncUtil.getInstance().reSyncAPMobj(apmObjName, "ReSyncMO");
							OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("APMObject - {0} - Props are re send to Central for updation", apmObjName), 1);
						}
					}

					List<String> apmObjMissedInCentralList = dataMap.get(missedInCentralColumnIndex);

					if (apmObjMissedInCentralList != null && !apmObjMissedInCentralList.isEmpty()) {
						for (String apmObjName : apmObjMissedInCentralList) {
							EEDataSyncUtil.getInstance().reSyncAPMobj(apmObjName, "Added");
							OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("APMObject - {0} - Props are re send to Central for addition", apmObjName), 1);
						}
					}
					List<String> apmObjStaleinCentralList = dataMap.get(missedInProbeColumnIndex);

					if (apmObjStaleinCentralList != null && !apmObjStaleinCentralList.isEmpty()) {
						for (String apmObjName : apmObjStaleinCentralList) {
							EEDataSyncUtil.getInstance().reSyncAPMobj(apmObjName, "Deleted");
							OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("APMObject - {0} - Props are re send to Central for deletion", apmObjName), 1);
						}
					}
				}

				break;
			}//end of APMObject case
			
			// Slots 2 and 3 hold the central and probe values of the second selected column. Slot
			// 2 is present whenever slot 3 is, because compareData fills each pair together. A
			// probe ID not seen among the central values gets its VM row, NIC rows and
			// datastore-map rows re-added.
			case "VMwareVMDetails":
				List<String> vmCentralMismatch = dataMap.get(2);
				List<String> vmProbeMismatch = dataMap.get(3);
				
				if (vmProbeMismatch != null) {
					for (String vmID : vmProbeMismatch) {
						if (vmID != null && !vmCentralMismatch.contains(vmID)) {
							OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action will be done for vmID  :: " + vmID, 1);
							EEDataSyncUtil.getInstance().reSyncTable(vmID, "VM_ID", "VwVMProps", 1);

							List<String> vmIDList = new ArrayList<String>();
							vmIDList.add(vmID);
							EEDataSyncUtil.getInstance().reSyncTableWithMultipleVal(vmIDList, "VM_ID", "VwVMNicProps", 1);
							EEDataSyncUtil.getInstance().reSyncTableWithMultipleVal(vmIDList, "VM_ID", "VwVMDatastoreMap", 1);
						}
					}
				}

				// VMs missing on the probe are deleted in one bulk call, while each VM missing on
				// central is re-added through its entity.
				List<String> missedVMInProbe = dataMap.get(missedInProbeColumnIndex);
				if (missedVMInProbe != null && !missedVMInProbe.isEmpty()) {
					EEDataSyncUtil.getInstance().reSyncTableWithMultipleVal(missedVMInProbe, "VM_ID", "VwVMProps", 3); // For deletion
				}
				List<String> missedVMInCentral = dataMap.get(missedInCentralColumnIndex);
				for (String entID : missedVMInCentral) {
					EEDataSyncUtil.getInstance().reSyncAddVMwareEntity(entID, "VMware-VM");
				}
				OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Central HW list ::" + missedVMInCentral, null);
				OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Probe HW list ::" + missedVMInProbe, null);
			break;
			// Follows the VM case with datastore tables: a probe-only datastore ID gets its props,
			// host map and VM map re-added.
			case "VMwareDatastoreDetails":
				List<String> dsCentralMismatch = dataMap.get(2);
				List<String> dsProbeMismatch = dataMap.get(3);
				
				if (dsProbeMismatch != null) {
					for (String dsID : dsProbeMismatch) {
						if (dsID != null && !dsCentralMismatch.contains(dsID)) {
							List<String> dsIDList = new ArrayList<String>();
							dsIDList.add(dsID);
							OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action will be done for dsID  :: " + dsID, 1);
							EEDataSyncUtil.getInstance().reSyncTable(dsID, "VDATASTORE_ID", "VwDATASTOREPROPS", 1);
							EEDataSyncUtil.getInstance().reSyncTableWithMultipleVal(dsIDList, "VDATASTORE_ID", "VwHostDatastoreMap", 1);
							EEDataSyncUtil.getInstance().reSyncTableWithMultipleVal(dsIDList, "VDATASTORE_ID", "VwVMDatastoreMap", 1);
						}
					}
				}
				List<String> missedDSInProbe = dataMap.get(missedInProbeColumnIndex);
				if (missedDSInProbe != null && !missedDSInProbe.isEmpty()) {
					EEDataSyncUtil.getInstance().reSyncTableWithMultipleVal(missedDSInProbe, "VDATASTORE_ID", "VwDATASTOREPROPS", 3); // For deletion
				}
				List<String> missedDSInCentral = dataMap.get(missedInCentralColumnIndex);
				for (String entID : missedDSInCentral) {
					EEDataSyncUtil.getInstance().reSyncAddVMwareEntity(entID, "VMware-Datastore");
				}
				OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Central HW list ::" + missedDSInCentral, null);
				OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Probe HW list ::" + missedDSInProbe, null);
			break;
			case "DeviceProperties": {
				this.handleBasicSync(dataMap, module, new String[]{"NAME"});
				break;
			}
			// Acts only on an OPM or OPM Plus probe. Only networks missing on central are re-sent;
			// mismatched and stale entries are logged without any action.
			case "MerakiCtrlrMONetworkDetails": {
				if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
					List<String> merakiNWMismatchList = dataMap.get(0);

					if (merakiNWMismatchList != null && !merakiNWMismatchList.isEmpty()) {
						OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("merakiNWMOMismatchList - {0} - NO Handling done", merakiNWMismatchList), 1);
					}

					List<String> merakiNWObjMissedInCentralList = dataMap.get(missedInCentralColumnIndex);

					if (merakiNWObjMissedInCentralList != null && !merakiNWObjMissedInCentralList.isEmpty()) {
						for (String merakiNWObjName : merakiNWObjMissedInCentralList) {
							EEDataSyncUtil.getInstance().reSyncMerakiNetworkMOobj(merakiNWObjName, "Added");
							OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("MerakiNWMOObj - {0} - Props are re send to Central for addition", merakiNWObjName), 1);
						}
					}
					List<String> merakiNWObjStaleinCentralList = dataMap.get(missedInProbeColumnIndex);

					if (merakiNWObjStaleinCentralList != null && !merakiNWObjStaleinCentralList.isEmpty()) {
						OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("merakiNWObjStaleinCentralList - {0} - No Handling Done", merakiNWObjStaleinCentralList), 1);
					}
				}
				break;
			}
			case "MerakiDevicePortDetails": {//for Meraki switch port details (key PORTID#opm#DEVICEMONAME, TableWiseSyncDetails' second entry)
				this.handleBasicSync(dataMap, module, new String[]{"PORTID", "DEVICEMONAME"});
				break;
			}
			case "KempVSDetails": {//for Kemp VS details
				this.handleBasicSync(dataMap, module, new String[]{"VSMOID"});
				break;
			}

			case "SwitchStackPortDetails": {//for SwitchStackPortDetails
				this.handleBasicSync(dataMap, module, new String[]{"MOID", "SWITCHINSTANCE", "PORTINSTANCE"});
				break;
			}

			case "AvailabilityElementID": {
				this.handleBasicSync(dataMap, module, new String[]{"ELEMENTID"});
				break;
			}
			case "DownTimeStart": {
				this.handleBasicSync(dataMap, module, new String[]{"ELEMENTID"});
				break;
			}


			case "MerakiTopology": {//for MerakiTopology details
				this.handleBasicSync(dataMap, module, new String[]{"NETWORKMONAME", "SOURCE", "DESTINATION"});
				break;
			}
			case "NonMerakiNode": {//for NonMerakiNode details
				this.handleBasicSync(dataMap, module, new String[]{"NETWORKMONAME", "DERIVEDID"});
				break;
			}

			case "MerakiWarmSpareDetails": {//for MerakiWarmSpareDetails details
				this.handleBasicSync(dataMap, module, new String[]{"NETWORKMONAME", "PRIMARY_SERIALNUMBER", "SPARE_SERIALNUMBER"});
				break;
			}
			case "HardwareComponent": {//for HardwareComponent details
				this.handleBasicSync(dataMap, module, new String[]{"COMPONENTID"});
				break;
			}
			case "HardwareInformation": {//for HardwareInformation details
				this.handleBasicSync(dataMap, module, new String[]{"MOID"});
				break;
			}
			case "HardwareSensor": {//for HardwareSensor details
				this.handleBasicSync(dataMap, module, new String[]{"SENSORID"});
				break;
			}

			// Disk entries are synced as ManagedObject rows matched by NAME. Unlike the hardware
			// case, every list is null-checked.
			case "StorageDiskDetails": {
				List<String> diskMisMatchList = dataMap.get(0);
				if (diskMisMatchList != null) {
					OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action will be done for   :: " + diskMisMatchList, 1);
					for (String diskMOName : diskMisMatchList) {
						EEDataSyncUtil.getInstance().reSyncTable(diskMOName, "NAME", "ManagedObject", 2);
					}
				}
				List<String> missedDiskInProbe = dataMap.get(missedInProbeColumnIndex);
				if (missedDiskInProbe != null) {
					for (String diskMOName : missedDiskInProbe) {
						EEDataSyncUtil.getInstance().reSyncTable(diskMOName, "NAME", "ManagedObject", 3);
					}
				}
				List<String> missedDiskInCentral = dataMap.get(missedInCentralColumnIndex);
				if (missedDiskInCentral != null) {
					for (String diskMOName : missedDiskInCentral) {
						EEDataSyncUtil.getInstance().reSyncTable(diskMOName, "NAME", "ManagedObject", 1);
					}
				}
				OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Central Disk list ::" + missedDiskInCentral, null);
				OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Probe Disk list ::" + missedDiskInProbe, null);
			}
			break;


			case "PERFGROUPTOPOLLMAP": {//for POLL ID mismatch
				this.handleBasicSync(dataMap, module, new String[]{"POLLID"});

				break;
			}
			/* SwitchStackDetailsMOProps re-syncs, re-adds or removes the ManagedObject of a SwitchStackInstance
			 * if any SWITCHINSTANCE MO mismatches or exists at one side and is missed at the other side.
			*/
			case "SwitchStackDetailsMOProps": {//Stack Switch MO's
				// Acts only on an OPM or OPM Plus probe. Any exception is printed and swallowed,
				// so performAction still returns true.
				try {
					if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
						TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
						List<String> misMatchObject = dataMap.get(0);
						OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action to Update SwitchStack MO:: Total=" + (misMatchObject != null ? misMatchObject.size() : 0), 1);
						if (misMatchObject != null) {
							for (String eachMisMatch : misMatchObject) {
								OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("SwitchStack::ReSyncMO::Update at CS - {0}.", eachMisMatch), 1);
								EEDataSyncUtil.getInstance().reSyncStackSwitchInstObject(eachMisMatch, topoAPI, "ReSyncMO", 1);
							}
						}
						List<String> swInstObjMissedInCentral = dataMap.get(missedInCentralColumnIndex);
						OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action to Re-Add SwitchStack MO:: Total=" + (swInstObjMissedInCentral != null ? swInstObjMissedInCentral.size() : 0), 1);
						if (swInstObjMissedInCentral != null) {
							for (String swInstObjName : swInstObjMissedInCentral) {
								OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("SwitchStack::ReSyncMO::Perform Re-Add at CS - {0}.", swInstObjName), 1);
								SwitchStackUtil.getInstance().reSyncStackSwitchObject(swInstObjName, Boolean.FALSE);
							}
						}
						List<String> swInstObjStaleinCentralList = dataMap.get(missedInProbeColumnIndex);
						OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action to Remove SwitchStack MO stale at central:: Total=" + (swInstObjStaleinCentralList != null ? swInstObjStaleinCentralList.size() : 0), 1);
						if (swInstObjStaleinCentralList != null && swInstObjStaleinCentralList != null && !swInstObjStaleinCentralList.isEmpty()) {
							for (String swInstObjName : swInstObjStaleinCentralList) {
								OpManagerLogger.DISTOUT.log(java.text.MessageFormat.format("SwitchStack::ReSyncMO::Remove Stale at CS - {0}", swInstObjName), 1);
								EEDataSyncUtil.getInstance().reSyncStackSwitchInstObject(swInstObjName, topoAPI, "Deleted", 2);
							}
						}
					}//end isProbe
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}

		}
		return true;
	}

	/**
	 * Splits each key on "#opm#" and matches the parts by position with columnName. For example,
	 * "12#opm#3" with MOID and SWITCHINSTANCE looks up MOID=12 and SWITCHINSTANCE=3. The module
	 * parameter here is the table name passed to reSyncTable.
	 */
	public void handleBasicSync(Map<Integer, List> dataMap, String module, String[] columnName) {
		List<String> misMatchObject = dataMap.get(0);
		if (misMatchObject != null) {
			OpManagerLogger.DISTOUT.log("Module :: " + module + " :: Perform Action will be done for :: " + misMatchObject, 1);
			for (String eachMisMatch : misMatchObject) {
				this.reSyncTable(eachMisMatch.split("#opm#"), columnName, module, 2);
			}
		}
		// Both missed lists are read without a null check, so dataMap must carry both missed
		// slots, as compareData always does.
		List<String> missedObjectInProbe = dataMap.get(missedInProbeColumnIndex);
		for (String eachMisMatchProbe : missedObjectInProbe) {
			this.reSyncTable(eachMisMatchProbe.split("#opm#"), columnName, module, 3);
		}
		List<String> missedObjectInCentral = dataMap.get(missedInCentralColumnIndex);
		for (String eachMisMatchCentral : missedObjectInCentral) {
			this.reSyncTable(eachMisMatchCentral.split("#opm#"), columnName, module, 1);
		}
		OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Central list :: " + missedObjectInCentral, null);
		OpManagerLogger.DISTERR.fail("Module :: " + module + "  :: Perform action Missing in Probe list :: " + missedObjectInProbe, null);
	}

	/**
	 * Looks up the local rows whose key columns equal the given values and sends them with code
	 * 318. Code 1 sends the first row as an addition, code 2 sends it as an update, and code 3
	 * sends a delete criteria only when no local row exists. Code 3 with a row still present sends
	 * nothing.
	 */
	public void reSyncTable(String[] name, String[] columnName, String tableName, int operation) {
		try {

			// Only OPM, OPM Plus and MSP probes push data; any other setup returns at once.
			if (!NmsUtil.isOPMProbe_OR_OPMPlusProbe && !NmsUtil.isMSPProbe) {
				OpManagerLogger.DISTOUT.log("ReSync Table is skipped as the setup isn't an OPM Probe ::: " + tableName, 1);
				return;
			}

			OpManagerLogger.DISTOUT.log("ReSync Table >>  Assigned  Table :: " + tableName + " ::: " + name, 1);
			SelectQuery sq = new SelectQueryImpl(new Table(tableName));
			sq.addSelectColumn(new Column(tableName, "*"));
			// The criteria ANDs one condition per key column, pairing columnName[i] with name[i].
			// A key with fewer parts than columns throws here, and the catch at the end prints it.
			Criteria criteria = new Criteria(new Column(tableName, columnName[0]), name[0], 0);
			for (int index = 1; index < columnName.length; index++) {
				criteria = criteria.and(new Criteria(new Column(tableName, columnName[index]), name[index], 0));
			}
			sq.setCriteria(criteria);
			DataObject tableDO = DataAccess.get(sq);
			// No matching local row means the object is gone here, so only a delete (code 3) is
			// sent, reusing the same criteria; an add or update is skipped.
			if (tableDO == null || tableDO.isEmpty()) {
				if (operation == 3) {
					ITOMEEDataTransfer.getInstance().sendDeleteCriteria(criteria, 318);
					OpManagerLogger.DISTOUT.log("ReSync table >> Delete criteria sent to Central " + tableName + " ::: " + name, 1);
					return;
				} else {
					OpManagerLogger.DISTOUT.log("Due to NULL or EMPTY DO, ReSync table is skipped for ::: " + name, 1);
					return;
				}
			}
			// Only the first matching row is sent, even if the criteria match several rows.
			Row row = tableDO.getFirstRow(tableName);
			if (operation == 1) {
				DataObject tableAddDO = new WritableDataObject();
				tableAddDO.addRow(row);
				
				// re-add the stack switch MO along with its row
				if("SwitchStackDetails".equals(module)){
					String parentKey = (String)row.getString("PARENTKEY");
					if(parentKey !=null && !parentKey.isEmpty()){
						String swMOName = SwitchStackUtil.getStackMOName(parentKey, (String) row.getString("SWITCHINSTANCE"));
						SwitchStackUtil.getInstance().reSyncStackSwitchObject(swMOName, Boolean.FALSE);
					}
				}				
				
				ITOMEEDataTransfer.getInstance().sendData(tableAddDO, 318);
				OpManagerLogger.DISTOUT.log("ReSync Table >> Add DO Sent to Central ::: " + tableAddDO, 1);
			} else if (operation == 2) {
				// The update path re-sends the whole fetched data object with the extra argument
				// 1, while the add path copies the row into a new data object.
				row.markAsDirty(-99);
				tableDO.updateRow(row);
				ITOMEEDataTransfer.getInstance().sendData(tableDO, 318, 1);
				OpManagerLogger.DISTOUT.log("ReSync Table >> Update DO Sent to Central ::: " + tableDO, 1);
			}
		} catch (Exception e) {
			// Errors are printed and not rethrown, so handleBasicSync carries on with the next
			// key.
			e.printStackTrace();
		}
	}

	/**
	 * Writes the sync result into a spreadsheet with one Central_ and one Probe_ header per
	 * column, then the two missed headers.
	 */
	@Override
	public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) throws Exception {
		// Running getData(-1) only fills the column names. On central setups it binds -1, or the
		// range 1 to 10000000000 when the criteria use between.
		if (columnMap.isEmpty()) {
			getData(-1);
		}
		// With n columns, the array has 2n+2 entries. For example, NAME and STATUS give
		// Central_NAME, Probe_NAME, Central_STATUS, Probe_STATUS, Missed in Probe and Missed in
		// Central.
		String REPORT_HEADERS[] = new String[(columnMap.size() * 2) + 2];

		int columnStartPosition = 0;
		for (int index : columnMap.keySet()) {
			String column = columnMap.get(index);
			// index is 1-based here, so column i fills positions 2i-2 and 2i-1, matching the slots
			// compareData uses.
			columnStartPosition = (index * 2) - 2;
			REPORT_HEADERS[columnStartPosition++] = "Central_" + column;
			REPORT_HEADERS[columnStartPosition++] = "Probe_" + column;
		}
		REPORT_HEADERS[missedInProbeColumnIndex] = "Missed in Probe";
		REPORT_HEADERS[missedInCentralColumnIndex] = "Missed in Central";

		Map<String, Integer> countMap = new LinkedHashMap();
		// maxRowsCount is the largest list size over all slots, and it stays -1 when data is
		// empty. Every value in data must be non-null, because size() is called on each one.
		int maxCount = -1;
		for (Map.Entry<Integer, List> entry : data.entrySet()) {
			int key = entry.getKey();
			int size = entry.getValue().size();
			if (maxCount < size) {
				maxCount = size;
			}
		}
		countMap.put("maxRowsCount", maxCount);
		XLUtil xlUtil = new XLUtil();
		xlUtil.createSyncTroubleshootXLSFile(book, sheet, REPORT_HEADERS, data, countMap);
	}

	/**
	 * Returns true only when every piece passes; any failing piece or any exception gives false.
	 */
	private boolean isQueryVulnerable(String query) {
		boolean allowDBChanges = true;
		try {
			String[] tokens = {"\n", ";"};
			String[] queryArr;
			String qry;
			Map<String, Boolean> skipModules = new HashMap<String, Boolean>();
			skipModules.put("isTableSyncHandler", Boolean.valueOf(true));
			// The lowercased query is split on newlines and then, separately, on semicolons. A
			// select written over several lines therefore fails, since its continuation lines do
			// not start with "select ". An empty piece between two separators fails the same way.
			for (String tok : tokens) {
				queryArr = query.toLowerCase().split(tok);
				for (String queryChk : queryArr) {
					qry = queryChk.trim().toLowerCase();
					if (qry.startsWith("select ")) {
						// Each piece must pass APIDBUtil's validity check, with the
						// isTableSyncHandler flag set, and the read-only filter, which gets the
						// piece without a trailing semicolon.
						if (APIDBUtil.getInstance().isValidQuery(qry, skipModules) && FilterReadOnlyQueries.isReadOnly(qry.endsWith(";") ? qry.substring(0, qry.length() - 1) : qry)) {
							continue;
						}
					}
					// A failing piece stops scanning the current split only, but the result stays
					// false for the rest of the method.
					allowDBChanges = false;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			allowDBChanges = false;
		}
		return allowDBChanges;
	}
}
