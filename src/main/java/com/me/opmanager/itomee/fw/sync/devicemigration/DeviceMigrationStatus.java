/*
 * Tracks the migration status of each device in two places: rows in the DeviceMigrationStatus
 * table, and an in-memory statusMap keyed by device name that holds a display copy of each row.
 * addStatus inserts rows and fills the map. updateStatus updates rows and entries, and reloads the
 * map from the table when it is null. After each change, the summary counts and device list are
 * pushed as JSON over PNS to sessions of complete-access admin users. A null statusMap means no
 * migration is being tracked; it is cleared by a DYNAMIC_DATA_COMPLETED update or ten seconds
 * after completeMigation.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

public class DeviceMigrationStatus {
	
	/**
	 * Codes stored in the STATUS column and in the map; getStatusCounts buckets them as toMigrate
	 * (CRITERIA), inProgress (CRITERIA_RETRIEVE, MIGRATION_START), failed (CRITERIA_FAIL,
	 * DEVICE_EXIST, DEVICE_FAIL) or completed (the rest).
	 */
	public static class StatusConstants{
		
		public static final String MESSAGE         = "MESSAGE";
		public static final String STATUS          = "STATUS";
		public static final int DEVICE_EXIST       = 0;
		public static final int CRITERIA           = 1;
		public static final int CRITERIA_RETRIEVE  = 2;
		public static final int CRITERIA_FAIL      = 3;
		public static final int MIGRATION_START    = 4;
		public static final int DEVICE_SUCCESS     = 5;
		public static final int DEVICE_FAIL        = 6;
		public static final int DYNAMIC_DATA       = 7;
		public static final int DYNAMIC_DATA_COMPLETED = 8;
		
	}
	
	private static DeviceMigrationStatus handle = null;
	private final String tableName = "DeviceMigrationStatus";
	private HashMap<String,HashMap<String,Object>> statusMap = null;
	
	public synchronized static DeviceMigrationStatus getInstance() {
		if(handle == null) {
			handle = new DeviceMigrationStatus();
		}
		return handle;
	}
	
	/**
	 * Add Migration Status into the DeviceMigrationStatus Table
	 * @param monames
	 * @param status
	 * @param userName
	 * @param fromProbe
	 * @param toProbe
	 * @throws Exception
	 */
	public void addStatus(ArrayList<String> monames, int status,String description , String userName, String fromProbe, String toProbe, Long processToken) throws Exception {
		// Passes -1 as the end time, which the full overload reads as "leave ENDTIME unset".
		addStatus(monames, status, description,  userName, fromProbe, toProbe,-1l,processToken);
	}

	/**
	 * Add Migration Status into the DeviceMigrationStatus Table
	 * @param monames
	 * @param status
	 * @param userName
	 * @param fromProbe
	 * @param toProbe
	 * @param endTime
	 * @throws Exception
	 */
	public void addStatus(ArrayList<String> monames, int status,String description , String userName, String fromProbe, String toProbe, Long endTime,Long processToken) throws Exception {
		try {
			// Caps the text at 10000 characters: a 12000-character description becomes its first
			// 9997 characters plus "...".
			if(description.length() > 10000) {
				description = description.substring(0, 9997)+"...";
			}
			// Creating the map here is what makes isMigrationRuning return true from the first
			// addStatus on.
			if(statusMap == null) {
				statusMap = new HashMap();
			}
			Iterator<String> itr = monames.iterator();
			DataObject newDobj = new WritableDataObject();
			while(itr.hasNext()) {
				String moname = itr.next();
				Row row = new Row(tableName);
				row.set("MONAME", moname);
				row.set("STATUS", status);
				row.set("DESCRIPTION", description);
				row.set("USERNAME", userName);
				row.set("STARTTIME", System.currentTimeMillis());
				// endTime is unboxed for this comparison, so a null endTime throws, and the catch
				// below logs it.
				if(endTime != -1l) {
					row.set("ENDTIME", endTime);
				}
				row.set("FROM", fromProbe);
				row.set("TO", toProbe);
				row.set("ID", processToken);
				newDobj.addRow(row);
				HashMap<String,Object> details = new HashMap();
				ManagedObject mObj = APIUtil.getInstance().getRealMO(moname);
				if(mObj != null) {
					details.put("DEVICENAME", mObj.getDisplayName());
				}
				details.put("STATUS", status);
				details.put("DESCRIPTION", description);
				details.put("USERNAME", userName);
				// fromProbe and toProbe must be numeric strings; a parse failure jumps to the
				// catch before DataAccess.add, so no rows are stored, though map entries from
				// earlier devices remain.
				details.put("FROM", OpmeeHandler.getInstance().getProbeDisplayName(Long.parseLong(fromProbe)));
				details.put("TO", OpmeeHandler.getInstance().getProbeDisplayName(Long.parseLong(toProbe)));
				details.put("ID", processToken);
				details.put("STARTTIME", new Date(System.currentTimeMillis()));
				// A repeated device name replaces its earlier map entry, so the map keeps one
				// entry per device.
				statusMap.put(moname, details);
			}
			// All rows are added in one call after the loop, after the map entries are already in
			// place.
			DataAccess.add(newDobj);
			sendStatusTOUI();
		} catch (Exception ex) {
			// The duplicate key is detected only by this exact database message text and is
			// rethrown as "Already Migrated"; any other failure is logged, not thrown.
			if(ex.getMessage() != null && ex.getMessage().contains("ERROR: duplicate key value violates unique constraint \"devicemigrationstatus_pk\"")) {
				throw new Exception("Already Migrated");
			}
			DeviceMigrationLogs.getInstance().addErrorLog("Error in adding status",ex," ADD_STATUS", DeviceMigrationLogs.ADD_STATUS,"System");
		}
	}
	
	/**
	 * update Migration Status into the DeviceMigrationStatus Table
	 * @param monames
	 * @param status
	 */
	public void updateStatus(ArrayList<String> monames, int status, String description ,long time) {
		try {
			if(description.length() > 10000) {
				description = description.substring(0, 9997)+"...";
			}
			Iterator<String> itr = monames.iterator();
			DataObject newDobj = new WritableDataObject();
			while(itr.hasNext()) {
				String moname = itr.next();
				Row row = new Row(tableName);
				row.set("MONAME", moname);
				row.set("STATUS", status);
				row.set("DESCRIPTION", description);
				if(time != -1) {
					row.set("ENDTIME", time);
				}
				// Each row carries only MONAME, STATUS, DESCRIPTION and, when given, ENDTIME, so
				// the other stored columns are not set here.
				newDobj.updateBlindly(row);
				// Only devices already in the map get their entries changed; others are changed
				// only in the table.
				if(statusMap != null && statusMap.containsKey(moname)) {
					HashMap<String,Object> details = statusMap.get(moname);
					details.put("STATUS", status);
					details.put("DESCRIPTION", description);
					if(time != -1) {
						details.put("ENDTIME", new Date(time));
					}
				}
			}
			DataAccess.update(newDobj);
			// The reload runs after DataAccess.update, so the map it rebuilds already holds the
			// new status values.
			if(statusMap == null) {
				loadStatusMap(monames);
			}
			if(statusMap != null) {
				sendStatusTOUI();
			}
			// The map is cleared only after the final state has been sent, so the UI sees it
			// before isMigrationRuning turns false.
			if(status == StatusConstants.DYNAMIC_DATA_COMPLETED) {
				statusMap = null;
			}
		} catch (Exception ex) {
			DeviceMigrationLogs.getInstance().addErrorLog("Error in updating status",ex," UPDATE_STATUS", DeviceMigrationLogs.UPDATE_STATUS,"System");
		}
	}

	/**
	 * loads status Map
	 * @param monames
	 * @throws Exception
	 */
	private void loadStatusMap(ArrayList<String> monames) throws Exception {
		SelectQuery sql = new SelectQueryImpl(new Table(tableName));
		sql.addSelectColumn(new Column(tableName, "*"));
		Criteria crit = new Criteria(new Column(tableName,"MONAME"),monames,8);
		sql.setCriteria(crit);
		DataObject dObj = DataAccess.get(sql);
		// A non-null result with no rows leaves an empty map, which still counts as a running
		// migration.
		if(dObj != null) {
			statusMap = new HashMap();
			Iterator<Row> rows = dObj.getRows(tableName);
			while(rows.hasNext()) {
				Row row = rows.next();
				String moname = (String)row.get("MONAME");
				HashMap<String,Object> details = new HashMap();
				details.put("STATUS", (int)row.get("STATUS"));
				details.put("DESCRIPTION", row.get("DESCRIPTION"));
				details.put("USERNAME", row.get("USERNAME"));
				details.put("FROM", row.get("FROM"));
				details.put("TO", row.get("TO"));
				details.put("ID", row.get("ID"));
				if(row.get("STARTTIME") != null) {
					details.put("STARTTIME", new Date((long)row.get("STARTTIME")));
				}
				if(row.get("ENDTIME") != null) {
					details.put("ENDTIME", new Date((long)row.get("ENDTIME")));
				}
				statusMap.put(moname, details);
			}
		}
	}

	/**
	 * Checks device is Migrated or Not
	 * @param status
	 * @return
	 */
	private boolean isCompleted(int status) {
		if(status ==StatusConstants.DEVICE_SUCCESS 
				|| status ==StatusConstants.DEVICE_FAIL  
				|| status ==StatusConstants.DYNAMIC_DATA_COMPLETED  
				|| status == StatusConstants.CRITERIA_FAIL  
				|| status == StatusConstants.DEVICE_EXIST ) {
			return true;
		}
		return false;
	}

	/**
	 * Example: statuses DEVICE_SUCCESS, DEVICE_FAIL, MIGRATION_START and CRITERIA give one in each
	 * bucket, and completed is 2 of 4, so the percentage is 50; failures count toward the
	 * percentage.
	 */
	private HashMap<String, Integer> getStatusCounts() {
		HashMap<String,Integer> counts = new HashMap();
		counts.put("inProgress", 0);
		counts.put("toMigrate", 0);
		counts.put("failed", 0);
		counts.put("completed", 0);
		int completed = 0;
		if(statusMap != null) {
			for(HashMap<String,Object> details: statusMap.values()) {
				int status = (int)details.get("STATUS");
				switch(status) {
					case StatusConstants.CRITERIA: {
						counts.put("toMigrate", counts.get("toMigrate")+1);
						break;
					}
					case StatusConstants.CRITERIA_RETRIEVE:
					case StatusConstants.MIGRATION_START: {
						counts.put("inProgress", counts.get("inProgress")+1);
						break;
					}
					case StatusConstants.CRITERIA_FAIL:
					case StatusConstants.DEVICE_EXIST:
					case StatusConstants.DEVICE_FAIL: {
						counts.put("failed", counts.get("failed")+1);
						completed++;
						break;
					}
					case StatusConstants.DEVICE_SUCCESS:
					case StatusConstants.DYNAMIC_DATA_COMPLETED:
					case StatusConstants.DYNAMIC_DATA: {
						counts.put("completed", counts.get("completed")+1);
						completed++;
						break;
					}
				}
			}
		}
		// The only caller, getMigrationStatusMap, calls this only while statusMap is non-null.
		int total = statusMap.size(); 
		// Integer truncation: 1 completed out of 3 gives 33; an empty map gives 0 with no
		// division.
		int percentage =  completed > 0 ? (int)(((double)completed/total) *100) : 0;
		counts.put("completedPercentage", percentage);
		return counts;
	}
	
	/**
	 * Uses the same showDeviceMigrationStatus key as the status payload, but carries only
	 * migrationStatus "completed".
	 */
	private void sendResetStatusToUI() throws Exception {
		HashMap notifyObj = new HashMap();
		HashMap notifyObj1 = new HashMap();
		notifyObj.put("migrationStatus", "completed");
		notifyObj1.put("showDeviceMigrationStatus", notifyObj);
		sendPNSMessage(notifyObj1);
	}
	
	private void sendStatusTOUI() throws Exception {
		sendPNSMessage(getMigrationStatusMap());
	}
	
	/**
	 * Each PNS session must carry an httpSession user property whose userId attribute is a numeric
	 * string; only complete-access admins receive the message.
	 */
	private void sendPNSMessage(HashMap notifyObj1) throws Exception {
		String message = APIUtil.getInstance().mapToJSONObject(notifyObj1).toString();
		Iterator<Session> activeUserLists = PNSProvider.getAllSessions().values().iterator();
		while((activeUserLists.hasNext()))
		{
			Session session = activeUserLists.next();
			HttpSession httpSession = (HttpSession)session.getUserProperties().get("httpSession");
			if(UserUtil.getInstance().isOPMCompleteAccessAdminUser(Long.parseLong((String)httpSession.getAttribute("userId"))))
			{
				PNSProvider.sendToSession(session, message);
			}
		}
	}

	/**
	 * True from the first addStatus, or from a reload in updateStatus, until the map is cleared.
	 */
	public boolean isMigrationRuning() {
		return statusMap != null;
	}

	public ArrayList getStatusMapList() {
		ArrayList statusMapList = new ArrayList<>();
		if(statusMap != null) {
			Iterator<String> itr = statusMap.keySet().iterator();
			while(itr.hasNext()) {
				String moname = itr.next();
				HashMap<String,Object> details = statusMap.get(moname);
				statusMapList.add(details);
			}
		}
		return statusMapList;
	}

	/**
	 * Returns null when no migration is tracked, so callers must check before use.
	 */
	public HashMap getMigrationStatusMap() {
		HashMap notifyObj1 = new HashMap();
		if(statusMap != null) {
			HashMap notifyObj = getStatusCounts();
			notifyObj.put("statusMapList", getStatusMapList());
			notifyObj1.put("showDeviceMigrationStatus", notifyObj);
			return notifyObj1;
		}
		return null;
	}

	public void completeMigation() throws Exception {
		// Keeps the map readable for ten more seconds and then clears it; an interrupt during the
		// sleep leaves the map as it is.
		new Thread(() -> {
			try {
				Thread.sleep(10000);
				statusMap = null;
			} catch (InterruptedException e) {
			} 
		}).start();
	}
}
