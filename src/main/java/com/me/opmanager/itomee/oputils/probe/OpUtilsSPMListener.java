/*
 * Applies database changes sent from probes for module 1501 to the central tables that describe
 * switches and their port mapping data. setRequest reads an operation code from the payload map
 * and runs a direct add, update or delete, a single-switch merge, or a multi-switch sync. Most
 * branches then reload the license framework's available-count cache. Every branch answers with an
 * acknowledgement, which carries the exception message when the branch fails. The listener is a
 * singleton: building it registers it for module 1501, and shutDown deregisters it and clears the
 * shared instance.
 */
package com.me.opmanager.itomee.oputils.probe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.netutils.api.spm.SPMAPIUtil;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The constructor is private, so getInstance is the only way to build the listener, and building
 * it is what registers it with SPPNOCHandler.
 */
public class OpUtilsSPMListener implements ModuleListener {

	private static Logger logger = Logger.getLogger("OpUtilsAPI");

	/**
	 * Keys read from the HashMap inside the incoming DataObject. DATA_OBJECT_STRING holds a
	 * persistence DataObject for most operations but an UpdateQuery for OPERATION_UPDATE_QUERY.
	 * Both criteria keys hold Criteria objects.
	 */
	public static final String OPERATION_TYPE_STRING = "OperationType";
	public static final String DATA_OBJECT_STRING = "DataObject";
	public static final String MAP_OBJECT_STRING = "MapObject";
	public static final String DATA_OBJECT_CRITERIA = "Criteria";
	public static final String DATA_OBJECT_CRITERIA_WITH_CONFIG_ID = "CriteriaWithConfigID";

	/**
	 * Values of OperationType that setRequest switches on. The three SPM_TREE_GROUP codes, and any
	 * other value with no case, do nothing and still get the plain success acknowledgement.
	 */
	public static final int OPERATION_ADD = 1;
	public static final int OPERATION_UPDATE = 2;
	public static final int OPERATION_DELETE_SWITCH = 3;
	public static final int OPERATION_DATA_OBJECT  = 4;
	public static final int SPM_TREE_GROUP_ADD_NEW  = 5;
	public static final int SPM_TREE_GROUP_UPDATE  = 6;
	public static final int SPM_TREE_GROUP_DELETE  = 7;
	public static final int OPERATION_UPDATE_QUERY  = 8;
	public static final int OPERATION_DATAMIGRATION  = 9;
	public static final int OPERATION_DELETE_SWITCH_WITH_CONFIG_ID = 16;
	public static final int ADD_OR_UPDATE_MAPPING=17;

	/**
	 * Shared by getInstance and shutDown. Once shutDown sets it back to null, the next getInstance
	 * builds a new listener, and that new listener registers again.
	 */
	private static OpUtilsSPMListener instance = null;

	/**
	 * Synchronized so that concurrent first calls create one listener and register for module 1501
	 * once.
	 */
	public static synchronized OpUtilsSPMListener getInstance(){
		if(instance == null){
			instance = new OpUtilsSPMListener();
		}
		return instance;
	}
	
	private OpUtilsSPMListener()	{
		registerForResponse();
	}

	/**
	 * Uses the same id 1501 that getModuleID returns and that shutDown deregisters. A registration
	 * failure is only printed, so construction still succeeds, but the listener then gets no
	 * notifications.
	 */
	private void registerForResponse() {
		try {
			logger.log(Level.WARNING, "OputilsSPMListener.java  Oputils registerForResponse method called  ");
			SPPNOCHandler.getInstance().registerForNotification(1501, this);
		}catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public Properties setRequest(DataObject dataObject) {

		logger.log(Level.WARNING, "OputilsSPMListener.java  Oputils SPM setRequest dataObject " + dataObject);

		// The unchecked cast assumes the sender put a HashMap<String,Object> in the DataObject;
		// any other type throws ClassCastException here, outside every try block.
		HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();
		// Unboxing a missing OperationType entry throws NullPointerException before the switch. No
		// branch catches it, so it leaves setRequest instead of producing a failure
		// acknowledgement.
		int operationType =  (Integer) notifyMap.get(OPERATION_TYPE_STRING);
		switch(operationType){


		// Inserts the probe's rows as they arrive, with no merge. If the add throws, the cache
		// reload is skipped and the acknowledgement carries "1501 :: ..." plus the exception
		// message instead of plain success.
		case OPERATION_ADD :
			try {
				logger.log(Level.WARNING, "OputilsSPMListener.java  Oputils SPM setRequest add " + ((com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING)));
				DataAccess.add((com.adventnet.persistence.DataObject)(notifyMap.get(DATA_OBJECT_STRING)));
				// Runs only after the write succeeded, so the license framework's available-count
				// cache is rebuilt from the changed data.
				LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			}catch (Exception exx) {
				logger.log(Level.WARNING, "OputilsSPMListener.java setRequest   Oputils SPM add  sException  "+ exx );
				return EEFrameworkUtil.sendACKResponse(1501 + " :: Oputils SPM add sException : " + exx.getMessage());	
			}  
			break;

		// Merges many switches in one pass through synSPMProbeData. Unlike add and update, this
		// branch does not reload the license cache.
		case OPERATION_DATAMIGRATION :
			try {
				logger.log(Level.WARNING, "OputilsSPMListener.java  Oputils SPM setRequest probe data migration" + ((com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING)));
				synSPMProbeData((com.adventnet.persistence.DataObject)(notifyMap.get(DATA_OBJECT_STRING)));
			}catch (Exception exx) {
				logger.log(Level.WARNING, "OputilsSPMListener.java setRequest Oputils SPM probe data migration  "+ exx );
				return EEFrameworkUtil.sendACKResponse(1501 + " :: Oputils SPM DataMigration sException : " + exx.getMessage());	
			}

			break;

		// Writes the DataObject directly with DataAccess.update, with no comparison against
		// central rows and no cache reload.
		case ADD_OR_UPDATE_MAPPING :
			try {
				logger.log(Level.WARNING, "OputilsSPMListener.java  Oputils SPM setRequest add or update mapping " + ((com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING)));
				DataAccess.update(((com.adventnet.persistence.DataObject)(notifyMap.get(DATA_OBJECT_STRING))));
			}catch (Exception exx) {
				logger.log(Level.WARNING, "OputilsSPMListener.java setRequest Oputils SPM add or update mapping sException  "+ exx );
				return EEFrameworkUtil.sendACKResponse(1501 + " :: Oputils SPM add or update mapping sException : " + exx.getMessage());	
			}
			break;


		// Takes the merge path instead of a blind write. checkAndUpdateSPMData wraps any failure
		// in a RuntimeException, and this catch turns it into a failure acknowledgement.
		case OPERATION_UPDATE :
			try {
				logger.log(Level.WARNING, "OputilsSPMListener.java  Oputils SPM setRequest update " + ((com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING)));
				checkAndUpdateSPMData(((com.adventnet.persistence.DataObject)(notifyMap.get(DATA_OBJECT_STRING))));
				LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			}catch (Exception exx) {
				logger.log(Level.WARNING, "OputilsSPMListener.java setRequest Oputils SPM Update sException  "+ exx );
				return EEFrameworkUtil.sendACKResponse(1501 + " :: Oputils SPM update sException : " + exx.getMessage());	
			}
			break;

		case OPERATION_DELETE_SWITCH :
			try {
				logger.log(Level.WARNING, "OputilsSPMListener.java  Oputils SPM setRequest Criteria " + ((Criteria)notifyMap.get(DATA_OBJECT_CRITERIA)));
				// Deletes whatever rows match the Criteria sent by the probe; the criteria alone
				// decide the scope.
				DataAccess.delete(((Criteria)(notifyMap.get(DATA_OBJECT_CRITERIA))));
				LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			}catch (Exception exx) {
				logger.log(Level.WARNING, "OputilsSPMListener.java setRequest Oputils SPM Delete Switch sException  "+ exx );
				return EEFrameworkUtil.sendACKResponse(1501 + " :: Oputils SPM Delete switch sException : " + exx.getMessage());	
			}
			break;

		case OPERATION_DELETE_SWITCH_WITH_CONFIG_ID :
			try {
				logger.log(Level.WARNING, "OputilsSPMListener.java  Oputils SPM setRequest Criteria " + ((Criteria)notifyMap.get(DATA_OBJECT_CRITERIA_WITH_CONFIG_ID)));
				DeleteQuery spmDeleteQuerry = new DeleteQueryImpl("OpUtilsResources");
				// The inner join from OpUtilsResources RESOURCEID to SPMInputConfig SWITCH_ID lets
				// the sent criteria test SPMInputConfig columns, while the rows deleted are the
				// matching switch resources.
				spmDeleteQuerry.addJoin(new Join("OpUtilsResources", "SPMInputConfig", new String[] { "RESOURCEID" }, new String[] { "SWITCH_ID" }, Join.INNER_JOIN));
				Criteria cr = (Criteria)(notifyMap.get(DATA_OBJECT_CRITERIA_WITH_CONFIG_ID));
				spmDeleteQuerry.setCriteria(cr);
				DataAccess.delete(spmDeleteQuerry);
				LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			}catch (Exception exx) {
				logger.log(Level.WARNING, "OputilsSPMListener.java setRequest Oputils SPM Delete Switch sException  "+ exx );
				return EEFrameworkUtil.sendACKResponse(1501 + " :: Oputils SPM Delete switch sException : " + exx.getMessage());	
			}
			break;

		// Last case, so it needs no break. Here the DATA_OBJECT_STRING entry must be an
		// UpdateQuery, not a DataObject.
		case OPERATION_UPDATE_QUERY :
			try {
				logger.log(Level.WARNING, "OputilsSPMListener.java  Oputils SPM setRequest update query " + ((UpdateQuery)notifyMap.get(DATA_OBJECT_STRING)));
				UpdateQuery updateDO = (UpdateQuery)notifyMap.get(DATA_OBJECT_STRING);
				DataAccess.update(updateDO);
				LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			}catch (Exception exx) {
				logger.log(Level.WARNING, "OputilsSPMListener.java setRequest Oputils SPM Update sException  "+ exx );
				return EEFrameworkUtil.sendACKResponse(1501 + " :: Oputils SPM update Query sException : " + exx.getMessage());	

			}

		}

		// Reached by every branch that did not return a failure acknowledgement, including
		// operation codes with no case.
		return EEFrameworkUtil.sendACKResponse();

	}


	@Override
	public int getModuleID() {
		return 1501;
	}

	@Override
	public void shutDown() {
		// Deregisters id 1501 and clears the singleton. A later getInstance call then creates a
		// new listener and registers again.
		SPPNOCHandler.getInstance().deRegister(1501);
		instance = null;
	}

	/**
	 * Merges one switch's rows from a probe into the central copy, table by table. For each table,
	 * a row missing in central is added from the probe, and a row present in both gets chosen
	 * columns copied from the probe. All changes are staged on centralDataObj and written by the
	 * single DataAccess.update at the end. Any failure is rethrown as a RuntimeException.
	 */
	private void checkAndUpdateSPMData(com.adventnet.persistence.DataObject probeData){
		try{		
			logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData method called probeData "+probeData );
			com.adventnet.persistence.DataObject centralDataObj = null;
			Row opuResourceRow = probeData.getRow("OpUtilsResources");
			Row centralResourceRow = null;
			// With no OpUtilsResources row in the probe data, the method does nothing: no reads,
			// no writes, no notification.
			if(opuResourceRow != null ){
				// Loads the central rows for this resource from six tables. IPResources and
				// SNMPResources join on RESOURCEID, SPMInputConfig joins through SWITCH_ID, and
				// SPMSummary and OPMToSPMMapping join through CONFIG_ID.
				SelectQuery selectQuery = new SelectQueryImpl(new Table("OpUtilsResources"));
				selectQuery.addJoin(new Join("OpUtilsResources", "IPResources",new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 1));
				selectQuery.addJoin(new Join("OpUtilsResources", "SNMPResources",new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 1));
				selectQuery.addJoin(new Join("IPResources", "SPMInputConfig",new String[] {"RESOURCEID"}, new String[] {"SWITCH_ID"}, 1));
				selectQuery.addJoin(new Join("SPMInputConfig", "SPMSummary",new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 1));
				selectQuery.addJoin(new Join("SPMInputConfig", "OPMToSPMMapping",new String[] {"CONFIG_ID"}, new String[] {"CONFIGID"}, 1));
					
				selectQuery.addSelectColumn(new Column("SPMInputConfig", "*"));
				selectQuery.addSelectColumn(new Column("OpUtilsResources", "*"));
				selectQuery.addSelectColumn(new Column("IPResources", "*"));
				selectQuery.addSelectColumn(new Column("SNMPResources", "*"));
				selectQuery.addSelectColumn(new Column("SPMSummary", "*"));
				selectQuery.addSelectColumn(new Column("OPMToSPMMapping", "*"));
				selectQuery.setCriteria(new Criteria(new Column("OpUtilsResources", "RESOURCEID"), opuResourceRow.get("RESOURCEID"), QueryConstants.EQUAL));
				centralDataObj = DataAccess.get(selectQuery);
				logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData:  Central DataObject "+ centralDataObj );
				
				centralResourceRow = centralDataObj.getRow("OpUtilsResources");
				// A resource missing in central is added from the probe row, so the later child
				// rows staged on the same DataObject have their parent.
				if(centralResourceRow == null){
					centralDataObj.addRow(opuResourceRow);
				}
				/*
				 * updating IPResources row data
				 */
				
				Row ipResourceRow = centralDataObj.getRow("IPResources");
				Row probeIPResourceRow = probeData.getRow("IPResources");
				// When central has no IP row for this resource, another central resource may
				// already hold the same IP address. That resource is deleted straight away, by its
				// OpUtilsResources id, before the probe row is staged. For example, if the probe
				// sends resource 5 and central resource 9 has the same IP, resource 9 is deleted
				// here.
				if(probeIPResourceRow != null && ipResourceRow == null){
					
					String ipaddress =  (String) probeIPResourceRow.get("IPADDRESS");
					String existresourceid =  IPAMAPIUtil.getResourceId(ipaddress);
					if(existresourceid != null ){
						logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData:  IP Address "+ ipaddress +" is already available in central db. Resourceid ->"+ existresourceid );
						DataAccess.delete(new Criteria(new Column("OpUtilsResources", "RESOURCEID"), existresourceid, QueryConstants.EQUAL));
					}
					centralDataObj.addRow(probeIPResourceRow);
				}else if(probeIPResourceRow != null){
				
				// Only these four columns are copied; every other central IPResources column keeps
				// its value.
				ipResourceRow.set("IPADDRESS",(String) probeIPResourceRow.get("IPADDRESS"));
				ipResourceRow.set("DNSNAME",(String) probeIPResourceRow.get("DNSNAME"));
				ipResourceRow.set("MACADDRESS",(String) probeIPResourceRow.get("MACADDRESS"));
				ipResourceRow.set("OUI",(String) probeIPResourceRow.get("OUI"));
				centralDataObj.updateRow(ipResourceRow);
				logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData:  The IP "+ ipResourceRow.get("IPADDRESS")+" updated in the central ");
				}
				
				
				/*
				 * updating SNMPResources  row data
				 */
				Row snmpResourceRow = centralDataObj.getRow("SNMPResources");
				Row probeSnmpResourceRow = probeData.getRow("SNMPResources");
				if(probeSnmpResourceRow != null && snmpResourceRow == null){
					centralDataObj.addRow(probeSnmpResourceRow);
				}else if(probeSnmpResourceRow != null){
					// Copies only name, description, location and uptime from the probe row.
					snmpResourceRow.set("SYSNAME", (String) probeSnmpResourceRow.get("SYSNAME"));
					snmpResourceRow.set("SYSDESCR", (String) probeSnmpResourceRow.get("SYSDESCR"));
					snmpResourceRow.set("SYSLOCATION", (String) probeSnmpResourceRow.get("SYSLOCATION"));
					snmpResourceRow.set("SYSUPTIME", probeSnmpResourceRow.get("SYSUPTIME"));
					centralDataObj.updateRow(snmpResourceRow);
				}
				/*
				 * updating SPMInputConfig row data
				 */

				String switchName = null;
				Row spmRow = centralDataObj.getRow("SPMInputConfig");
				Row probeSPMRow = probeData.getRow("SPMInputConfig");
				logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData: Central SPMInputConfig Row "+ spmRow );
				logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData: Probe SPMInputConfig Row "+ probeSPMRow );
				// When central has no SPMInputConfig row joined to this resource but the config id
				// already resolves to a switch, the row stored under that CONFIG_ID is deleted
				// straight away so the probe row can be added under the same id.
				if(probeSPMRow != null && spmRow == null){
					String switchid = SPMUtil.getSwitchResourceID(""+probeSPMRow.get("CONFIG_ID"));
					if(switchid != null  ){
						DataAccess.delete("SPMInputConfig", new Criteria(new Column("SPMInputConfig", "CONFIG_ID"), probeSPMRow.get("CONFIG_ID"), QueryConstants.EQUAL));
						logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData: The switch "+ probeSPMRow.get("SWITCHNAME") +" is already added in another ID "+probeSPMRow.get("CONFIG_ID"));
					}
					// A probe STATUS of 1 is stored as 2; other values pass through. The probe row
					// is changed in place, so the notification below also reports 2. A null STATUS
					// throws here, and the catch below rethrows it.
					if(probeSPMRow.get("STATUS").equals(1)){
						probeSPMRow.set("STATUS", 2);
					}
					switchName = (String) probeSPMRow.get("SWITCHNAME");
					centralDataObj.addRow(probeSPMRow);
				}else if(probeSPMRow != null && spmRow != null){
					// Copies status, last scan time and the remark fields. SWITCHNAME is handled
					// separately, just below.
					spmRow.set("STATUS", probeSPMRow.get("STATUS"));
					spmRow.set("LAST_SCAN_TIME", probeSPMRow.get("LAST_SCAN_TIME"));
					spmRow.set("REMARKS", probeSPMRow.get("REMARKS"));
					spmRow.set("REMARKS_I18NKEY", probeSPMRow.get("REMARKS_I18NKEY"));
					spmRow.set("REMARKS_I18NARGS", probeSPMRow.get("REMARKS_I18NARGS"));
					centralDataObj.updateRow(spmRow);
					
					String existSwitchName = (String) spmRow.get("SWITCHNAME");
					String newSwitchName = (String) probeSPMRow.get("SWITCHNAME");
					switchName = newSwitchName;
					// switchName always takes the probe's name for the notification. The central
					// row is renamed, and updated again, only when the two names differ.
					if(!existSwitchName.equals(newSwitchName))
					{
						spmRow.set("SWITCHNAME", newSwitchName);
						logger.log(Level.WARNING, "OpUtilsSPMListener.java checkAndUpdateSPMData  existSwitchName "+existSwitchName+"  New row "+spmRow);
						centralDataObj.updateRow(spmRow);
					}
				}



				/*
				 * updating SPMSummary row data
				 */
				Row spmSummaryRow = centralDataObj.getRow("SPMSummary");
				Row probeSPMSummaryRow = probeData.getRow("SPMSummary");			
				if(probeSPMSummaryRow != null && spmSummaryRow ==null){
					centralDataObj.addRow(probeSPMSummaryRow);
					// Points at the probe row so the notification below can read the summary
					// counts when central had no summary.
					spmSummaryRow = probeSPMSummaryRow;
				}else if(probeSPMSummaryRow != null && spmSummaryRow !=null){
					spmSummaryRow.set("USED", probeSPMSummaryRow.get("USED"));
					spmSummaryRow.set("AVAILABLE", probeSPMSummaryRow.get("AVAILABLE"));
					spmSummaryRow.set("TRANSIENT", probeSPMSummaryRow.get("TRANSIENT"));
					spmSummaryRow.set("TOTAL", probeSPMSummaryRow.get("TOTAL"));
					spmSummaryRow.set("PORTUSAGE", probeSPMSummaryRow.get("PORTUSAGE"));
					spmSummaryRow.set("EXCLUDEPORTCNT", probeSPMSummaryRow.get("EXCLUDEPORTCNT"));
					spmSummaryRow.set("VLAN_COUNT", probeSPMSummaryRow.get("VLAN_COUNT"));
					centralDataObj.updateRow(spmSummaryRow);
				}
				
					
				/*
				 * OPMToSPMMapping
				 */
			
				Row opuToSpmMappingRow = centralDataObj.getRow("OPMToSPMMapping");
				Row probeToSpmMappingRow = probeData.getRow("OPMToSPMMapping");
				if(probeToSpmMappingRow != null && opuToSpmMappingRow ==null){
					centralDataObj.addRow(probeToSpmMappingRow);
				}else if(probeToSpmMappingRow != null && opuToSpmMappingRow !=null){
					logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData:  OPMTOSPMMAPPING row is exist in central db. Updating the row "+probeToSpmMappingRow );
					// Both CONFIGID and MOID are copied here; synSPMProbeData copies only MOID for
					// an existing mapping.
					opuToSpmMappingRow.set("CONFIGID", probeToSpmMappingRow.get("CONFIGID"));
					opuToSpmMappingRow.set("MOID", probeToSpmMappingRow.get("MOID"));
					centralDataObj.updateRow(opuToSpmMappingRow);
				}
				logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData new centralDataObj "+ centralDataObj );
				
				// The push needs both an SPMInputConfig row from the probe and a summary row from
				// either side. A null switchName becomes the text "null" in both the name and the
				// key.
				if(probeSPMRow != null && spmSummaryRow != null){
				JSONObject sprop = new JSONObject();
				sprop.put("switchname", ""+switchName);
				sprop.put("key", "refreshPage_"+switchName);
				sprop.put("status", probeSPMRow.get("STATUS"));
				sprop.put("used", spmSummaryRow.get("USED"));
				sprop.put("available", spmSummaryRow.get("AVAILABLE"));
				sprop.put("transient", spmSummaryRow.get("TRANSIENT"));
				sprop.put("total", spmSummaryRow.get("TOTAL"));
				sprop.put("usage", spmSummaryRow.get("PORTUSAGE"));
				// The last scan time is stringified first, so a null becomes "null" before
				// SPMAPIUtil.getCorrectDate converts it.
				sprop.put("lastscantime", SPMAPIUtil.getCorrectDate(""+probeSPMRow.get("LAST_SCAN_TIME")));

				Properties notifObj = new Properties();
				notifObj.put("switchScanStatusRevAjax", sprop.toString());
				JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(notifObj);
				// Sent to all connected sessions before the database write below, so the push has
				// already gone out even if that write fails.
				PNSProvider.sendToAllConnectedSessions(dataObj.toString());
				}
				// The single write for every add and update staged above. The direct deletes done
				// earlier in this method have already taken effect.
				DataAccess.update(centralDataObj);
			}
		}catch (Exception exx) {
			exx.printStackTrace();
			logger.log(Level.WARNING, "OpUtilsSPMListener.java checkAndUpdateSPMData  sException  "+ exx );			
			// Wrapping lets the OPERATION_UPDATE branch in setRequest catch the failure and answer
			// with its message.
			throw new RuntimeException(exx);
		}  
	}

	/**
	 * Syncs a batch of switches from a probe against all central switches, which are loaded once
	 * into one DataObject. A switch is new when its CONFIG_ID is not found in that loaded set. A
	 * new switch is added with its related rows. An existing switch only gets its name corrected
	 * and its mapping added or refreshed. Everything is written in one DataAccess.update at the
	 * end.
	 */
	private void synSPMProbeData(com.adventnet.persistence.DataObject probeData){
		try{
			logger.log(Level.WARNING, "OpUtilsSPMListener.java  synSPMProbeData method called" );
			com.adventnet.persistence.DataObject dataObj = null;
			// There are no criteria, so this loads every configured switch in central. The four
			// joins use type 2 and the mapping join uses type 1.
			SelectQuery selectQuery = new SelectQueryImpl(new Table("SPMInputConfig"));
			selectQuery.addJoin(new Join("SPMInputConfig", "IPResources",new String[] {"SWITCH_ID"}, new String[] {"RESOURCEID"}, 2));
			selectQuery.addJoin(new Join("IPResources", "OpUtilsResources",new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 2));
			selectQuery.addJoin(new Join("SPMInputConfig", "SNMPResources",new String[] {"SWITCH_ID"}, new String[] {"RESOURCEID"}, 2));
			selectQuery.addJoin(new Join("SPMInputConfig", "SPMSummary",new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 2));
			selectQuery.addJoin(new Join("SPMInputConfig", "OPMToSPMMapping",new String[] {"CONFIG_ID"}, new String[] {"CONFIGID"}, 1));
			
			selectQuery.addSelectColumn(new Column("SPMInputConfig", "*"));
			selectQuery.addSelectColumn(new Column("OpUtilsResources", "*"));
			selectQuery.addSelectColumn(new Column("IPResources", "*"));
			selectQuery.addSelectColumn(new Column("SNMPResources", "*"));
			selectQuery.addSelectColumn(new Column("SPMSummary", "*"));
			selectQuery.addSelectColumn(new Column("OPMToSPMMapping", "*"));
			dataObj = DataAccess.get(selectQuery);
			logger.log(Level.WARNING, "OpUtilsSPMListener.java  synSPMProbeData existing dataObject "+ dataObj );
			
			// With no SPMInputConfig rows in the probe data, nothing is written.
			if(probeData.size("SPMInputConfig")>0){
				Iterator itr = probeData.getRows("SPMInputConfig");
				while(itr.hasNext()){
					Row switchRow = (Row)itr.next();
					// Looks up the switch in the in-memory central set loaded above, not in the
					// database, so a switch added earlier in this same loop is not seen here.
					Row existRow = dataObj.getRow("SPMInputConfig", new Criteria(new Column("SPMInputConfig", "CONFIG_ID"), switchRow.get("CONFIG_ID"), QueryConstants.EQUAL));
					if(existRow == null){
						logger.log(Level.WARNING, "OpUtilsSPMListener.java Going to add the swich "+ switchRow.get("SWITCHNAME")+" in Central ");
						// The probe's resource, IP, SNMP, summary and mapping rows for this switch
						// are found by SWITCH_ID or by CONFIG_ID.
						Object resourceid =  switchRow.get("SWITCH_ID");
						Row oputilsRes = probeData.getRow("OpUtilsResources", new Criteria(new Column("OpUtilsResources", "RESOURCEID"), resourceid, QueryConstants.EQUAL));
						Row ipRes = probeData.getRow("IPResources", new Criteria(new Column("IPResources", "RESOURCEID"), resourceid, QueryConstants.EQUAL));
						Row snmpRes = probeData.getRow("SNMPResources", new Criteria(new Column("SNMPResources", "RESOURCEID"), resourceid, QueryConstants.EQUAL));
						Row spmSummary = probeData.getRow("SPMSummary", new Criteria(new Column("SPMSummary", "CONFIG_ID"), switchRow.get("CONFIG_ID"), QueryConstants.EQUAL));
						Row mappingRow = probeData.getRow("OPMToSPMMapping", new Criteria(new Column("OPMToSPMMapping", "CONFIGID"), switchRow.get("CONFIG_ID"), QueryConstants.EQUAL));
						
						/*
						 * Checking the OPUTILS resourceID is exist or not , if not adding row else logging the info 
						 */
						com.adventnet.persistence.DataObject opuResdataObj = DataAccess.get("OpUtilsResources", oputilsRes);
						// The resource row is staged only when the central lookup returns a
						// DataObject that lacks it. A null lookup result also takes the else
						// branch, which only logs.
						if(opuResdataObj != null && opuResdataObj.getRow("OpUtilsResources",oputilsRes) == null ){
							dataObj.addRow(oputilsRes);
						}else{
							logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: OPUTILSRESOURCES resourceid is exist "+ resourceid+" of the switch "+ switchRow.get("SWITCHNAME")+" in Central ");
						}

						/*
						 * Checking the SNMP resourceID is exist or not , if not adding row else logging the info 
						 */
						if(snmpRes != null){
							com.adventnet.persistence.DataObject opuSnmpResdataObj = DataAccess.get("SNMPResources", snmpRes);
							if(opuSnmpResdataObj != null && opuSnmpResdataObj.getRow("SNMPResources",snmpRes) == null ){
								dataObj.addRow(snmpRes);
							}else{
								logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: SNMPRESOURCES resourceid is exist "+ resourceid+" of the switch "+ switchRow.get("SWITCHNAME")+" in Central ");
							}
						}

						/*
						 * Checking whether the ip address is already in the central data; if not, removing any other resource holding that ip and adding the row, else logging the info
						 */
						Row existIpRes = dataObj.getRow("IPResources", new Criteria(new Column("IPResources", "IPADDRESS"), ipRes.get("IPADDRESS"), QueryConstants.EQUAL));
						if(existIpRes == null )	{
							// If IPAM finds another central resource holding this address, that
							// resource is deleted right away, before the batch write. That delete
							// stays even if the final update fails.
							String existresourceid =  IPAMAPIUtil.getResourceId(""+ipRes.get("IPADDRESS"));
							logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: IPRESOURCES ip address "+ ipRes.get("IPADDRESS")+" is not available of "+ switchRow.get("SWITCHNAME")+" in Central ");
							if(existresourceid != null ){
								logger.log(Level.WARNING, "OpUtilsSPMListener.java  checkAndUpdateSPMData:  IP Address "+ ipRes.get("IPADDRESS") +" is already available in central db. Resourceid ->"+ existresourceid );
								DataAccess.delete(new Criteria(new Column("OpUtilsResources", "RESOURCEID"), existresourceid, QueryConstants.EQUAL));

							}

							logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: IPRESOURCES ip address "+ ipRes.get("IPADDRESS")+" is available of "+ switchRow.get("SWITCHNAME")+" in Central ");
							dataObj.addRow(ipRes);
						}else{
							logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: IPRESOURCES ip address is exist "+ ipRes.get("IPADDRESS")+" of the switch "+ switchRow.get("SWITCHNAME")+" in Central ");
						}

						// The switch row is always staged for a new switch; summary and mapping
						// rows are added only when the probe sent them.
						dataObj.addRow(switchRow);
						if(spmSummary != null ){
							dataObj.addRow(spmSummary);
						}
						if(mappingRow != null)
						{
							logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: OPMTOSPMMAPPING mappingRow "+ mappingRow +" of the switch "+ switchRow.get("SWITCHNAME")+" in Central ");
							dataObj.addRow(mappingRow);
						}
					}else{
						logger.log(Level.WARNING, "OpUtilsSPMListener.java the switch "+ switchRow.get("SWITCHNAME")+" is added already in Central ");

						/* Checking existing switch name and new switch name are same or not, if not fixing(updating) the switch name*/
						
						String existSwitchName = (String) existRow.get("SWITCHNAME");
						String newSwitchName = (String) switchRow.get("SWITCHNAME");
						logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData  existSwitchName "+existSwitchName+" , newSwitchName "+newSwitchName);
						if(!existSwitchName.equals(newSwitchName))
						{
							existRow.set("SWITCHNAME", newSwitchName);
							logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData  existSwitchName "+existSwitchName+"  New row "+existRow);	
							dataObj.updateRow(existRow);
						}
						
						Row existingMappingRow = dataObj.getRow("OPMToSPMMapping", new Criteria(new Column("OPMToSPMMapping", "CONFIGID"), existRow.get("CONFIG_ID"), QueryConstants.EQUAL));
						Row probeMappingRow = probeData.getRow("OPMToSPMMapping", new Criteria(new Column("OPMToSPMMapping", "CONFIGID"), switchRow.get("CONFIG_ID"), QueryConstants.EQUAL));
						// A missing central mapping is added from the probe. An existing one gets
						// only MOID copied. With no probe mapping, central is left unchanged.
						if(existingMappingRow == null && probeMappingRow != null)
						{
							dataObj.addRow(probeMappingRow);
							logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: OPMTOSPMMAPPING mappingRow "+ probeMappingRow +" of the switch "+ switchRow.get("SWITCHNAME")+" in Central for already present switch ");
						}else if(existingMappingRow != null && probeMappingRow != null)
						{
						existingMappingRow.set("MOID", probeMappingRow.get("MOID"));
						dataObj.updateRow(existingMappingRow);
						logger.log(Level.WARNING, "OpUtilsSPMListener.java synSPMProbeData method: OPMTOSPMMAPPING mappingRow updated "+ existingMappingRow +" of the switch "+ switchRow.get("SWITCHNAME")+" in Central for already present switch ");
						}
					}

				}
				logger.log(Level.WARNING, "OpUtilsSPMListener.java  synSPMProbeData new dataObj "+ dataObj );
				// One write for all switches in the batch. An exception anywhere in the loop skips
				// it, so staged rows from earlier switches are not written.
				DataAccess.update(dataObj);
			}
		}catch (Exception exx) {
			logger.log(Level.WARNING, "OpUtilsSPMListener.java setRequest   migrationIPAMData  sException  "+ exx );			
			// Rethrown so the OPERATION_DATAMIGRATION branch in setRequest answers with the
			// exception message.
			throw new RuntimeException(exx);
		}  
	}
}
