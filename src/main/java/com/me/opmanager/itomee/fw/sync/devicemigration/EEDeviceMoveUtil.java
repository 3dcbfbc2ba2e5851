/*
 * Moves monitored devices from one probe to another. On the central server, moveDevicesCentral
 * checks the requested device IDs, sorts them into devices already present on the target and
 * devices to move, records task and status entries, and sends the queue to the source probe.
 * There, checkCriteria takes one device at a time. It either sends criteria results back
 * (notification 101) or calls sendDevicesToSecondProbe, which gathers the device rows on a
 * background thread and ships them (notification 103). Where NmsUtil.isCentral is false,
 * convertRows adds target-side converter values before DeviceTables rewrites the rows, and
 * insertRows stores them. One shared instance holds table, child-node and criteria definitions
 * loaded from XML until completeMigration discards it.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.audit.AuditTaskHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.audit.ITOMTaskAuditUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.opmanager.nutanix.NutanixConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.remotecollector.utils.RemotePollerUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class EEDeviceMoveUtil {
	
		/**
		 * Shared instance; completeMigration sets it back to null so the next getInstance builds a
		 * fresh one and reloads every XML definition.
		 */
		private static EEDeviceMoveUtil handle = null;
		private DeviceTables deviceTables = null;
		private ChildNodes childNodes = null;
		private Criterias criterias = null;
		/**
		 * Synchronized so concurrent first callers cannot each build an instance and load the XML
		 * twice.
		 */
		public static synchronized EEDeviceMoveUtil getInstance() {
			if(EEDeviceMoveUtil.handle == null) {
				EEDeviceMoveUtil.handle = new EEDeviceMoveUtil();
			}
			return EEDeviceMoveUtil.handle;
		}
		
		private EEDeviceMoveUtil() {
			// The three loads run in order inside one try, so a failure while reading the tables
			// XML also leaves childNodes and criterias null; the exception is only printed and the
			// instance is still returned.
			try {
				this.deviceTables=new DeviceTables(DeviceMigrationConstants.XMLNameConstants.TABLES_XML);
				this.childNodes=new ChildNodes(DeviceMigrationConstants.XMLNameConstants.CHILD_NODES_XML);
				this.criterias = new Criterias(DeviceMigrationConstants.XMLNameConstants.CRITERIAS_XML);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	
		/**
		 * Returns a map holding an empty WritableDataObject under "DataObject", an empty schema
		 * map and a pass-through copy of the input, which childNodes then fills using
		 * deviceTables. The caller can take the copy back through "PassThruDeviceObject", as
		 * sendDevicesToSecondProbe does.
		 */
		public HashMap<String, Object> retriveRows(HashMap<String, Object> deviceValues)throws Exception {
			HashMap<String, Object> outputValues=new HashMap<String, Object>();
			outputValues.put("DataObject", new WritableDataObject());
			outputValues.put("SchemaObject", new HashMap<String, Object>());
			
			// HashMap.clone is shallow, so nested lists and maps are shared with the caller's map;
			// only the top-level keys, including the added PassThruObject entry, are independent.
			HashMap<String, Object> deviceValuesClone=(HashMap<String, Object>) deviceValues.clone();
			deviceValuesClone.computeIfAbsent("PassThruObject", k -> new HashMap<String, Object>());
			outputValues.put("PassThruDeviceObject", deviceValuesClone);
			// Retrive rows from device related tables;
			outputValues=this.childNodes.retriveRows(this.deviceTables,deviceValues,outputValues);
			return outputValues;
		}
		
		/**
		 * Takes the row data out of "DataObjectValue", converts it with the converter values and
		 * puts both back into the same map, which is returned. When not central, a ConverterValues
		 * map must already be present because prepareProbe2Converters writes into it.
		 */
		public HashMap<String, Object> convertRows(HashMap<String, Object> map)throws Exception {
			HashMap<String, Object> outputValues=(HashMap<String, Object>) map.remove("DataObjectValue");
			HashMap converterValues=(HashMap) map.get("ConverterValues");
			if(!NmsUtil.isCentral) {
				converterValues=prepareProbe2Converters(converterValues);
			}
			if(map.containsKey("AddonMap")){
				HashMap<String, Object> otherModulesIDMap = (HashMap<String, Object>)map.get("AddonMap");
				// Add-on module tables must be loaded before conversion, otherwise their rows
				// would not be known to deviceTables.
				populateOtherModulesTables(otherModulesIDMap,this.deviceTables);
			}
			outputValues=this.deviceTables.convertRows(outputValues,converterValues);
			
			map.put("ConverterValues", converterValues);
			map.put("DataObjectValue", outputValues);
			return map;
		}
		
		public void insertRows(HashMap map)throws Exception {
			this.deviceTables.insertRows(map);
		}
		
		public void checkCriteria(HashMap<String, Object> map) throws Exception {
			// Each call consumes the head of the pending name and entity lists, so the lists must
			// be non-empty. For example, names [a, b] leave NAME = [a], Entity = the first entity,
			// and [b] pending.
			HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
			ArrayList<String> nameList = (ArrayList<String>) deviceValues.get("DEVICE_TO_BE_PROCESSED_NAME_LIST");
			ArrayList<String> entityList = (ArrayList<String>) deviceValues.get("DEVICE_TO_BE_PROCESSED_ENTITY_LIST");
			ArrayList deviceNameList=new ArrayList();
			deviceNameList.add(nameList.remove(0));
			deviceValues.put("NAME", deviceNameList);
			deviceValues.put("Entity", entityList.remove(0));
			map.put("DeviceValues", deviceValues);
			// The criteria result maps table names to row lists. A non-empty map means some field
			// needs a decision on the target probe.
			HashMap obj=this.criterias.getCriteriaList(map);
			TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			ManagedObject mo = topo.getByName((String) deviceNameList.get(0));
			Properties deviceProps = mo.getProperties();
			
			// Meraki controllers skip the criteria round trip. The first RESTAPIKEYAUTH row must
			// exist so its CREDENTIALID can ride along in the device values.
			if(deviceProps.getProperty("category")!=null && deviceProps.getProperty("category").equals("MerakiController")){
				HashMap tableDataObject=(HashMap) ((ArrayList) obj.get("RESTAPIKEYAUTH")).get(0);
				ArrayList values=new ArrayList();
				values.add(tableDataObject.get("CREDENTIALID"));
				if(!values.isEmpty()) {
					deviceValues.put("RESTAPIKEYAUTH.CREDENTIALID", values);
				}
				//Move the device
				map.put("Probe2CriteriaReturnList", new HashMap<>());
				map.put("DeviceValues", deviceValues);
				// The empty Probe2CriteriaReturnList put above is required:
				// sendDevicesToSecondProbe stops after auditing when that key is absent.
				sendDevicesToSecondProbe(map);
			}else if(obj.isEmpty()) {
				//Move the device
				map.put("Probe2CriteriaReturnList", new HashMap<>());
				map.put("DeviceValues", deviceValues);
				sendDevicesToSecondProbe(map);
			}else {
				//send the fwDataObject of fields to individual probe which are in criteria 
				map.put("DeviceValues", deviceValues);
				// Criteria results go out as notification type 101 instead of moving the device
				// now.
				map.put("DataObjectValue", obj);
				map.put("NotificationType", 101);
				ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(map, true), 7,1);
			}
			
		}

		public HashMap checkCriteriaInProbe(HashMap<String, Object> map)throws Exception {
			// Evaluates a received criteria data object for the given user and returns whatever
			// Criterias.checkCriteria decides.
			HashMap dobj = (HashMap) map.get("DataObjectValue");
			return this.criterias.checkCriteria(dobj,(String) map.get("username"));
		}
		
		
		/**
		 * Audits the migration and sends the device rows to the target probe in a separate thread
		 * @param map
		 * @throws Exception
		 */
		public void sendDevicesToSecondProbe(HashMap<String, Object> map) throws Exception{
			// Runs on its own thread, so the caller returns immediately. Every failure inside is
			// written to DeviceMigrationLogs and never reaches the caller.
			new Thread(() -> {
				// NAME holds the single device set by checkCriteria; only its first entry is
				// audited and queried.
				HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
				ArrayList<String> deviceList = (ArrayList<String>) deviceValues.get("NAME");
				try {
					Map auditOperations = OpManagerServerUtil.auditOperations;
					String fromProbeName =NOCServerCommAPI.getInstance().getRegionID();
					String toProbeName =(String) map.get("toProbe");
					// The audit has its own try block, so an audit failure is logged under "AUDIT"
					// and the row transfer still goes ahead.
					if(deviceList!=null){
						String desc=NmsUtil.GetString("webclient.enterprise.Device.Migration.Success") + "-" + deviceList.get(0) + "-"
								+ fromProbeName + " - " + toProbeName;
						AuditUtil.getInstance().doAudit((Long) auditOperations
								.get("webclient.audit.device.migration"), desc, 3, null);
					}
				} catch (Exception ex) {
					DeviceMigrationLogs.getInstance().addErrorLog("Error in adding audit data", ex,"AUDIT", 6, (String)map.get("username"));
				}
				try {
					// Removing the key means a second call with the same map audits again but
					// sends nothing.
					HashMap criteriaReturnList = (HashMap) map.remove("Probe2CriteriaReturnList");
					if(criteriaReturnList == null) {
						return;
					}
					HashMap<String, Object> otherModulesIDMap = new HashMap<String, Object>();
					// On OPM Plus probes, each linked add-on record (NFA router, NCM resource, SPM
					// config) is found through the device's moid and keyed by module. For example,
					// NFA router 5 and NCM resource 12 give {NFA: "5", NCM: "12"}. A second row
					// for the same module overwrites the first.
					if(NmsUtil.isOPMPlusProbe){
						PreparedStatement pstmt=null;
						ResultSet rset=null;
						Connection conn=null;
						deviceList.get(0);
						try {
							conn=RelationalAPI.getInstance().getConnection();
							String subQuery="SELECT 'NFA' AS source,moid, routerid AS id FROM opmtonfamapping";
							subQuery +=" UNION ALL SELECT 'NCM' AS source,moid, resourceid AS id FROM opmtoncmmapping";
							subQuery += " UNION ALL SELECT 'SPM' AS source,moid, configid AS id FROM opmtospmmapping";
							// The UNION ALL brings the three mapping tables into one shape
							// (source, moid, id), so a single join on managedobject.name covers
							// every module.
							pstmt=conn.prepareStatement("select jt.source,jt.id,jt.moid from ("+subQuery+") as jt inner join managedobject mo on jt.moid = mo.moid where mo.name = ?");
							pstmt.setString(1, deviceList.get(0));
							rset=pstmt.executeQuery();
							while(rset.next()){
								String module = rset.getString(1);
								String id = rset.getString(2);
								otherModulesIDMap.put(module, id);
							}
							
						}catch(Exception e){
							throw e;
						}finally{
							if(conn!=null){
								conn.close();
							}
							OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
						}
						// Loads the add-on table definitions before retriveRows so that their rows
						// are collected too.
						populateOtherModulesTables(otherModulesIDMap, deviceTables);
					}
					HashMap<String, Object> obj = retriveRows(deviceValues);
					// The pass-through copy replaces deviceValues, so what is sent includes any
					// PassThruObject added during retrieval.
					deviceValues=(HashMap<String, Object>) obj.remove("PassThruDeviceObject");
					HashMap<String, Object> mapToSend = new HashMap<>();
					// AddonMap is sent only when links exist; the receiving convertRows uses it to
					// load the same module tables.
					if(!otherModulesIDMap.isEmpty()) {
						mapToSend.put("AddonMap", otherModulesIDMap);
					}
					mapToSend.put("DeviceValues", deviceValues);
					mapToSend.put("DataObjectValue", obj);
					mapToSend.put("PROCESS_TOKEN", map.get("PROCESS_TOKEN"));
					mapToSend.put("toProbe", map.get("toProbe"));
					mapToSend.put("fromProbe", NOCServerCommAPI.getInstance().getRegionID());
					// Converter values are built in layers: incoming or new map, then username,
					// then source-probe values, then criteria answers last, so a criteria entry
					// overrides any earlier value under the same key.
					HashMap<String, Object> converterValues=(HashMap) map.get("ConverterValues");
					if(converterValues==null){
						converterValues=new HashMap<>();
					}
					converterValues.put("username", map.get("username"));
					converterValues=prepareProbe1Converters(converterValues);
					converterValues.putAll(criteriaReturnList);
					mapToSend.put("username", map.get("username"));
					mapToSend.put("ConverterValues", converterValues);
					mapToSend.put("NotificationType", 103);
					// Notification type 103 carries the rows; 7 and 1 are passed unchanged as
					// elsewhere in this class.
					ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(mapToSend), 7, 1);
				} catch (Exception ex) {
					DeviceMigrationLogs.getInstance().addErrorLog("Problem in data retriveal ", ex,"retrieve", 4, (String)map.get("username"));
				}
			}).start();
		}
		/**
		 * Loads the table definitions of the add-on modules present in the map, if not loaded yet
		 * @param otherModulesIDMap
		 * @param deviceTables
		 * @throws Exception
		 */
		private void populateOtherModulesTables(HashMap<String, Object> otherModulesIDMap, DeviceTables deviceTables) throws Exception{
			// Each module's definition is loaded at most once per instance, because
			// checkModulePopulated guards every branch. Only modules that appear in the map are
			// loaded.
			if(otherModulesIDMap.isEmpty()){
				return;
			}
			if(!deviceTables.checkModulePopulated("NFA") && otherModulesIDMap.containsKey("NFA")){
				deviceTables.prepareDocAndPopulateDeviceTable(DeviceMigrationConstants.XMLNameConstants.NFATABLES_XML, "NFA");
			}
			if(!deviceTables.checkModulePopulated("SPM") && otherModulesIDMap.containsKey("SPM")){
				deviceTables.prepareDocAndPopulateDeviceTable(DeviceMigrationConstants.XMLNameConstants.SPMTABLES_XML, "SPM");
			}
			if(!deviceTables.checkModulePopulated("NCM") && otherModulesIDMap.containsKey("NCM")){
				deviceTables.prepareDocAndPopulateDeviceTable(DeviceMigrationConstants.XMLNameConstants.NCMTABLES_XML, "NCM");
			}
		}
		
		/**
		 * Delete the list of devices and store the opmanagerobject row to archivetable
		 * @param data
		 * @throws Exception
		 */
			public void deleteDevices(ArrayList data)throws Exception {
				DeviceMigrationLogs.getInstance().addDebugLog("Going to delete devices : "+data, " DELETE_DEVICE", 8, "System");
				// Every element must be a String, or toArray throws ArrayStoreException.
				String[] deviceList = (String[]) data.toArray(new String[data.size()]);
				DeleteDevices obj = new DeleteDevices();
				obj.delete(deviceList);
				// The archive move runs only after DeleteDevices.delete returns without throwing.
				DeviceMigrationLogs.getInstance().moveToArchiveTable();
			}
			
		/**
		 * Returns "Unsupported", "Already MIgrated", the name of a probe that is down, or
		 * "Success". For example, "101,abc" returns "Unsupported" at "abc" before any status or
		 * audit is written, because every early return in the loop happens first.
		 */
		public String moveDevicesCentral(String fromProbe,String toProbe,String deviceNames,String userName) throws Exception {
			ArrayList<String> list = new ArrayList<>();
			ArrayList<String> existlist = new ArrayList<>();
			ArrayList<String> entityList = new ArrayList<>();
			String[] deviceList = deviceNames.split(",");
			for (String device : deviceList) {
				Long moid = null;
				try{
					moid = Long.parseLong(device);
					if(OpenFWUtil.getInstance().isOpenFWDevice(moid)) {
						return "Unsupported";
					}
				} catch (NumberFormatException nex){
					return "Unsupported";
				}
				String deviceName =  MODBUtil.getInstance().getMONameForId(moid);
				TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
				ManagedObject obj = topo.getByName(deviceName);
				String entity=getEntityForDevice(obj.getProperties());
				if(entity.equals("Unsupported")){
					return entity;
				}
				try {
					// Devices whose renamed copy already exists on the target only get a status
					// row; the rest are queued with their entity at matching positions. Any other
					// exception leaves the device out of both lists.
					if(checkDeviceExists(deviceName, fromProbe, toProbe)){
						existlist.add(deviceName);
					}else{
						list.add(deviceName);
						entityList.add(entity);
					}
				} catch (Exception e) {
					if(e.getMessage().equals("Already MIgrated")){
						return "Already MIgrated";
					}
				}
			}
		
			// Probe status is checked only after every device has passed, and the first probe
			// found down is reported by name.
			HashMap fromProbeMap=OpmeeHandler.getInstance().getProbeMapByProbeID(fromProbe);
			HashMap toProbeMap=OpmeeHandler.getInstance().getProbeMapByProbeID(toProbe);
			boolean fromProbeStatus=(boolean) fromProbeMap.get("STATUS");
			boolean toProbeStatus= (boolean) toProbeMap.get("STATUS");
			String fromProbeName=(String) fromProbeMap.get("NAME");
			String toProbeName= (String) toProbeMap.get("NAME");
			if(!fromProbeStatus){
				return fromProbeName;
			}else if(!toProbeStatus){
				return toProbeName;
			}
			HashMap mapToSend=new HashMap<>();
			HashMap deviceValues= new HashMap<>();
			// One task-audit token covers the whole batch; it travels as PROCESS_TOKEN through
			// every later message.
			Long processToken = AuditTaskHandler.getInstance().addTaskAudit("webclient.audit.device.migration",2,
					NmsUtil.GetString("webclient.enterprise.Device.Migration.Success")+" "+fromProbeName + " - " + toProbeName, list,null,null,null,ITOMTaskAuditUtil.DEVICE_MIGRATION);
			if(!existlist.isEmpty()){
				 // Already-present devices get status 0 with the current time.
				 DeviceMigrationStatus.getInstance().addStatus(existlist, 0, "webclient.enterprise.Device.Migration.DeviceExists", userName, fromProbe, toProbe, System.currentTimeMillis(), processToken);
			}
			if(!list.isEmpty()){
				 // Queued devices get status 1, and notification type 1 goes to the source probe
				 // by name. That probe drains the pending lists one device per checkCriteria call.
				 DeviceMigrationStatus.getInstance().addStatus(list, 1, "webclient.enterprise.Device.Migration.MigrationStarted", userName, fromProbe, toProbe,processToken);
				//send data object
				deviceValues.put("DEVICE_TO_BE_PROCESSED_NAME_LIST", list);
				deviceValues.put("DEVICE_TO_BE_PROCESSED_ENTITY_LIST", entityList);
				deviceValues.put("DEVICE_COMPLETED_NAME_LIST", new ArrayList<>());
				deviceValues.put("username", userName);
				mapToSend.put("DeviceValues", deviceValues);
				mapToSend.put("username",userName);
				mapToSend.put("fromProbe", fromProbeName);
				mapToSend.put("toProbe", toProbeName);
				mapToSend.put("PROCESS_TOKEN",processToken);
				mapToSend.put("NotificationType", 1);
				ITOMEEDataTransfer.getInstance().sendData(fromProbeName,DataObjectUtil.getDataObject(mapToSend), 7, true);
			}else{
				// With nothing to move, the migration is marked complete at once.
				DeviceMigrationStatus.getInstance().completeMigation();
			}
			return "Success";
		} 
		
		
		private boolean checkDeviceExists(String deviceName,String fromProbe,String toProbe)throws Exception {
			// replaceAll treats fromProbe as a regular expression and replaces every match. For
			// example, "dev_P1" with P1 to P2 becomes "dev_P2", which is then looked up by exact
			// name.
			String newDeviceName = deviceName.replaceAll(fromProbe,toProbe);
			boolean deviceExists=false;
			PreparedStatement pstmt=null;
			ResultSet rset=null;
			Connection conn=null;
			try {
				conn=RelationalAPI.getInstance().getConnection();
				pstmt=conn.prepareStatement("Select * from OpManagerObject where name = ?");
				pstmt.setString(1, newDeviceName);
				rset=pstmt.executeQuery();
				if(rset.next()){
					deviceExists=true;
				}
			}catch(Exception e){
				throw e;
			}finally{
				if(conn!=null){
					conn.close();
				}
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
			}
			return deviceExists;
		}
		
		/**
		 * Reads the category, virtualType and type properties and hands them to checkCategory.
		 */
		private String getEntityForDevice(Properties p) {
			String category=p.getProperty("category");
			String virtualType=p.getProperty("virtualType");
			String deviceType=p.getProperty("type");
			return checkCategory(category,virtualType,deviceType)	;
		}

		public static String checkCategory(String category, String virtualType, String deviceType) {
			// A Proxmox Cluster type wins over any category; otherwise a null or empty category is
			// unsupported.
			if(deviceType != null && deviceType.equals("Proxmox Cluster")) {
				return "Proxmox";
			}
			String entity="Unsupported";
			if(category == null || category.equals("")) {
				return entity;
			}
			// The category is lowercased, so "Server" and "server" match the same case.
			switch (category.toLowerCase()) {
			case "unknown":
			case "router":
			case "switch":
			case "desktop":
			case "firewall":
			case "wanaccelerator":
			case "wireless":
			case "ups":
			case "printer":
			case "pdu":
			case "loadbalancer":
			case "iot":
				entity="Devices";
				break;
			case "server":
				// For servers the virtual type decides the result: "Server" with "VMware-vCenter"
				// gives VCenter, with no virtual type gives Devices, and any other unlisted value
				// gives Unsupported.
				if(virtualType==null || virtualType.equals("")) {
					entity="Devices";
				}else if(virtualType.equals("VMware-vCenter")) {
					entity="VCenter";
				}else if(virtualType.equals(NutanixConstants.nutanix_CLUSTER)) {
					entity = "Nutanix";
				}else if(virtualType.equals(NutanixConstants.nutanix_PRISMCENTRAL)) {
					entity = "NutanixPC";
				}else if(virtualType.equals("Xen-Host")) {
					entity="Xen";
				}else if(virtualType != null && virtualType.equals("HyperV-Host")) {
					entity="HyperV";
				}else {
					entity="Unsupported";
				}
				break;
				
			case "domaincontroller":
				// Domain controllers move only when plain (Devices) or as a Hyper-V host.
				if(virtualType==null || virtualType.equals("")) {
					entity="Devices";
				}else if(virtualType != null && virtualType.equals("HyperV-Host")) {
					entity="HyperV";
				}else {
					entity="Unsupported";
				}
				break;
			case "ucs":
				entity="UCS";
				break;
			case "ipmi":
				entity="IPMI";
				break;
			case "wirelesslancontroller":
				entity= "WLC";
				break;
			case "wirelessaccesspoint":
				entity ="Unsupported";
				break;
			case "sdn":
				entity="SDN";
				break;
			case "merakicontroller":
				entity="MerakiController";
				break;
			case "raid":
				entity = "Raid";
				break;
			// The labels from here down share the default branch, so each of them gives
			// Unsupported.
			case "storage":
			case "tapelibrary":
			case "fcswitch":
			case "merakivision":
			case "merakisecurity":
			case "merakicellularGateway":
			case "merakiradio":
			case "merakiswitch":
			case "merakisensor":
			default:
				entity="Unsupported";
				break;
			}
			return entity;
		}
		
		/**
		 * The name must resolve to a device. The result is true for MON-AGENT devices and for
		 * devices handled by a remote poller.
		 */
		public static boolean isAgentDevice(String deviceName) throws Exception {
			TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			OpManagerObject obj = (OpManagerObject) (Object) topo.getByName(deviceName);
			if(obj.getAgentType().equals("MON-AGENT") || RemotePollerUtil.getInstance().isRemotePollerDevice(obj.getMoID())) {
				return true;
			}
			return false;
		}
		
		
		
		/**
		 * Returns every moname in devicemigrationstatus in result order, duplicates included; an
		 * empty table gives an empty list.
		 */
		public static ArrayList alreadyMigratedDevices() throws Exception {
			PreparedStatement pstmt=null;
			ResultSet rset=null;
			Connection conn=null;
			ArrayList toRet= new ArrayList<>();
			try {
				conn=RelationalAPI.getInstance().getConnection();
				pstmt=conn.prepareStatement("select moname from devicemigrationstatus");
				rset=pstmt.executeQuery();
				while(rset.next()){
					toRet.add(rset.getString(1));
				}
			}catch(Exception e){
				throw e;
			}finally{
				if(conn!=null){
					conn.close();
				}
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
			}
			return toRet;
		}
		/**
		 * Adds the source probe's ID, region name and the two module-specific EAR keys under "old"
		 * names. The same map is changed and returned.
		 */
		private HashMap<String, Object> prepareProbe1Converters(HashMap<String, Object> converterValues) {
			converterValues.put("oldPROBEID", NOCServerCommAPI.getInstance().getProbeID());
			converterValues.put("OLD_TOPOLOGY_COMMUNITY", ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY"));
			converterValues.put("OLD_REST_API_KEY_AUTH", ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH"));
			converterValues.put("oldPROBENAME", NOCServerCommAPI.getInstance().getRegionID());
			return converterValues;
		}
		/**
		 * Adds the target probe's site, ID, region name and EAR keys. It also adds lists of the
		 * values already in its ServicesDefinition, ScriptDetails and ThresholdObjects tables,
		 * which DeviceTables receives with the rows during conversion.
		 */
		private HashMap<String, Object> prepareProbe2Converters(HashMap<String, Object> converterValues) throws Exception {
			converterValues.put("newSITEID", NOCServerCommAPI.getInstance().getSiteID());
			converterValues.put("newPROBEID", NOCServerCommAPI.getInstance().getProbeID());
			converterValues.put("newPROBENAME", NOCServerCommAPI.getInstance().getRegionID());
			converterValues.put("TOPOLOGY_COMMUNITY", ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY"));
			converterValues.put("REST_API_KEY_AUTH", ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH"));
			converterValues.put("SERVICEDEFINITIONID", prepareIDListForConversion("ServicesDefinition","SERVICEDEFINITIONID","Int"));
			converterValues.put("SCRIPTID", prepareIDListForConversion("ScriptDetails","SCRIPTID","Long"));
			converterValues.put("THRESHOLDOBJECTLISTIDS", prepareIDListForConversion("ThresholdObjects","NAME","String"));
			return converterValues;
		}
		
		/**
		 * Reads one column from every row of the table. The type picks the getter; a type other
		 * than Long, Int or String skips every row and returns an empty list. The connection and
		 * data set close automatically.
		 */
		private ArrayList prepareIDListForConversion(String tableName, String columnName, String type) throws Exception {
			SelectQuery sq = new SelectQueryImpl(new Table(tableName));
			sq.addSelectColumn(new Column(tableName, columnName));
			ArrayList idList = new ArrayList();
			 try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(sq, conn)) {
				 while (ds.next()) {
					 if(type.equals("Long")){
						 idList.add(ds.getLong(1));
					 }else if(type.equals("Int")){
						 idList.add(ds.getInt(1));
					 } else if (type.equals("String")) {
						 idList.add(ds.getString(1));
					 }
				 }
			 }catch (Exception ee) {
				 throw ee;
			 }
			return idList;
		}
		
		public void completeMigration() {
			// Dropping the instance also drops any add-on module tables loaded during this
			// migration.
			handle = null;
		}
		
}
