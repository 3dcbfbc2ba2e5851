package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This Class is used for Logging the Logs of DeviceMigrationListener
 * Keeps all logs in DeviceMigrationAudit Table 
 * Logs are moved to another Table which name is generated dynamically based on DynamicTable 
 */
public class DeviceMigrationLogs {
	
	/**
	 * This is a lazily created singleton, guarded by the synchronized getInstance.
	 */
	private static DeviceMigrationLogs handle = null;
	private  TableParams tp =null;
	private static final LogUser DEVICEMIGRATION = LogMgr.getLogUser("DEVICEMIGRATION");
	private final String tableName = "DeviceMigrationAudit";
	/**
	 * On a probe this buffer collects audit rows until the scheduler ships them. Access to it is
	 * synchronized on the vector itself.
	 */
	private Vector<Row> rowList = new Vector<Row>();
	/**
	 * This stays "Central" unless the instance is running on a probe, where it is replaced by the
	 * region ID.
	 */
	private String probeName = "Central";
	private ScheduledExecutorService executor = null;

	/**
	 * Constants to specify Process
	 */
	public static final int DEVICEMIGRATION_LISTENER              = 0;
	public static final int CRITERIA_RETRIVE                      = 1;
	public static final int CRITERIA_CHECK                        = 2;
	public static final int CRITERIA_INSERT                       = 3;
	public static final int RETRIVE                               = 4;
	public static final int CONVERT                               = 5;
	public static final int INSERT                                = 6;
	public static final int PASSTHROUGH                           = 7;
	public static final int DELETE_DEVICES                        = 8;
	public static final int ADD_STATUS                            = 9;
	public static final int UPDATE_STATUS                         = 10;

	/**
	 * Get Instance
	 * @return DeviceMigrationLogs
	 */
	public synchronized static DeviceMigrationLogs getInstance() {
		if(handle == null) {
			handle = new DeviceMigrationLogs();
		}
		return handle;
	}
	
	/**
	 * DeviceMigrationLogs constructor 
	 * registers the audit table with the dynamic table handler
	 */
	private DeviceMigrationLogs(){
		DynamicTableHandler dynaHandle = DynamicTableHandler.getInstance();
		tp = new TableParams(tableName);
        // The audit table is registered for dynamic table rotation: a one-day period (86400000
        // ms), an upper bound of 1,000,000, and a swap time of 3.
        tp.upperBound = 1000000L;
        tp.period    = 86400000L ;  // 1 day
        tp.swapTime  = 3;
        tp.tableType = 3;
        dynaHandle.register(tp);
        if(NmsUtil.isProbe) {
        	// Only probes ship rows. The flush runs immediately and then every 10 seconds on one
        	// thread, so flushes never overlap.
        	executor = Executors.newSingleThreadScheduledExecutor();
        	executor.scheduleAtFixedRate(this::processAndResetList, 0, 10, TimeUnit.SECONDS);
        	probeName = NOCServerCommAPI.getInstance().getRegionID();
        }
	}

	/**
	 * Sends the collected log rows to central and clears the list
	 */
	private void processAndResetList() {
		try {
			Vector<Row> tempList = null;
			// The rows are copied and cleared under the lock so that rows added during the send
			// are not lost. The send itself runs outside the lock.
			synchronized (rowList) {
				if(rowList.size()>0) {
					tempList = new Vector<Row>(rowList);
					rowList.clear();
				}
			}
			if(tempList != null) {
				HashMap mapToSend = new HashMap();
				mapToSend.put(DeviceMigrationConstants.ValueTypes.ROW_LIST, tempList);
				mapToSend.put("NotificationType", 1007);
				// Any failure is only logged. The rows already removed from the buffer are not
				// re-queued.
				ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(mapToSend), 7, 1);
			}
		} catch (Exception e) {
			DEVICEMIGRATION.fail("Error in sending log data to central",e); 
		}
	}

	/**
	 * Add Debug logs
	 * @param logStr
	 * @param tablename
	 * @param operationId
	 * @param userName
	 */
	public void addDebugLog(String logStr,String tablename,int operationId,String userName) {
		// Debug logs go to the log file only and never reach the DB or central.
		DEVICEMIGRATION.log("tablename = " +tablename+ " TIME= " +System.currentTimeMillis() +" CRITICALITYLEVEL4 OPERATIONID="+operationId+" USERNAME="+userName, 4);
		DEVICEMIGRATION.log(logStr, 4);
	}

	/**
	 * Add Normal Logs 
	 * @param logStr
	 * @param tablename
	 * @param operationId
	 * @param userName
	 */
	public void addLog(String logStr,String tablename,int operationId,String userName) {
		addLogs(logStr, tablename, operationId, userName,3);
	}

	/**
	 * Add Logs 
	 * @param logStr
	 * @param tablename
	 * @param operationId
	 * @param userName
	 * @param level
	 */
	private void addLogs(String logStr,String tablename,int operationId,String userName, int level) {
			DEVICEMIGRATION.log("tablename = " +tablename+ " TIME= " +System.currentTimeMillis() +" CRITICALITYLEVEL"+level+" OPERATIONID="+operationId+" USERNAME="+userName, level);
			DEVICEMIGRATION.log(logStr, level);
			// Level 3 entries are also persisted, and on a probe they are queued for central.
			addDBEntry(logStr, tablename, operationId, userName,level);
	}

	/**
	 * Add Error Logs
	 * @param logStr
	 * @param ex
	 * @param tablename
	 * @param operationId
	 * @param userName
	 */
	public void addErrorLog(String logStr,Exception ex,String tablename,int operationId,String userName) {
		DEVICEMIGRATION.fail(logStr,ex);
		// The stack trace is appended before the length cap in addDBEntry is applied, so long
		// traces get truncated.
		logStr = logStr + "Exception Trace = " + Arrays.toString(ex.getStackTrace());
		// Error rows are stored with criticality level 0.
		addDBEntry(logStr, tablename, operationId, userName,0);
	}

	/**
	 * Add Entry to DB
	 * @param logStr
	 * @param tablename
	 * @param operationId
	 * @param userName
	 * @param level
	 */
	private void addDBEntry(String logStr, String tablename, int operationId, String userName, int level) {
		try {
			// Text is capped at 10000 characters: the first 9997 characters plus "...", which
			// gives exactly 10000.
			if(logStr.length() > 10000) {
				logStr = logStr.substring(0, 9997)+"...";
			}
			Row row = new Row(tableName);
			// A null tablename leaves the TABLENAME column unset instead of storing a null.
			if(tablename != null) {
				row.set("TABLENAME", tablename);
			}
			row.set("TIME", System.currentTimeMillis());
			row.set("CRITICALITYLEVEL", level);
			row.set("OPERATIONID", operationId);
			row.set("USERNAME", userName);
			row.set("DESCRIPTION", logStr);
			row.set("PROBENAME", probeName);
			// The row is queued for central before the local insert, so it is shipped even if
			// DataAccess.add then fails.
			if(NmsUtil.isProbe) {
				synchronized (rowList) {
					rowList.add(row);
				}
			}
			DataObject newDobj = new WritableDataObject();
			newDobj.addRow(row);
			DataAccess.add(newDobj);
		} catch (Exception ex) {
			DEVICEMIGRATION.fail("Error in adding prints to DB for tablename = " +tablename+ " TIME= " +System.currentTimeMillis() +" CRITICALITYLEVEL"+level+" OPERATIONID="+operationId+" USERNAME="+userName+ex.getMessage(),ex);
		}
	}
	
	public void addDBEntry(Vector<Row> rowList, String regionId) {
		try {
			DataObject newDobj = new WritableDataObject();
			for (Row row : rowList) {
				newDobj.addRow(row);
			}
			DataAccess.add(newDobj);
		} catch (Exception ex) {
			DEVICEMIGRATION.fail("Error in addDBEntry from "+ regionId,ex);
		}
	}
	
	/**
	 * Move the logs to another table with name corresponding to DynamicTable
	 * @throws Exception
	 */
	public void moveToArchiveTable() throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			if(NmsUtil.isProbe) {
				// A final flush runs before archiving, so buffered rows are sent first. The executor
				// keeps running, so later probe rows are still shipped.
				processAndResetList();
			}
			// The table names are concatenated, not bound. tp.currentTable is the table picked by
			// the dynamic table handler.
			String sql = "insert into " + tp.currentTable + "(LOGID,TABLENAME,TIME,CRITICALITYLEVEL,OPERATIONID,USERNAME,DESCRIPTION,PROBENAME) select LOGID,TABLENAME,TIME,CRITICALITYLEVEL,OPERATIONID,USERNAME,DESCRIPTION,PROBENAME from "+tableName;
			pstmt = NmsUtil.relapi.getPreparedStatement(sql);
			pstmt.executeUpdate();
			DEVICEMIGRATION.log("data moved to table name = "+tp.currentTable, 3);
		} catch (Exception e) {
			throw e;
		}
		finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
		}
		// This runs only if the copy succeeded. A thrown exception skips the delete, so no rows
		// are lost.
		cleanupCurrentTable();
	}
	
	/**
	 * Delete the logs in DeviceMigrationAudit Table
	 * @throws Exception
	 */
	public void cleanupCurrentTable() throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			// This deletes every row in the audit table, not only the rows that were archived.
			String sql = "delete from " +tableName;
			pstmt = NmsUtil.relapi.getPreparedStatement(sql);
			pstmt.executeUpdate();
			DEVICEMIGRATION.log("data deleted from "+tableName, 3);
		} catch (Exception e) {
			throw e;
		}
		finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
		}
	}
	
}
