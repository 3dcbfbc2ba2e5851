/*
 * Static helper class for the NMS server side. It blocks callers until web NMS modules and named
 * APIs exist, by polling with short sleeps. It also holds process-wide mode flags and tuning
 * values in static fields, and runs SQL against the alert, topology and region tables. It formats
 * SMB paths and reads the build number from a properties file. Region settings are written to the
 * database only when NmsUtil reports server role 1. Changing the probe status interval can also
 * push the new value to every probe on a background thread.
 */
package com.me.opmanager.extranet.utils.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.UserStorageAPI;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoObserver;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunProcessInterface;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class NmsWrapperUtil {
	/**
	 * Filled on the first successful getUserStorageAPI call; after that the cached reference is
	 * returned without polling.
	 */
	private static UserStorageAPI storeApi = null;
	/**
	 * Becomes true only after every module check in waitTillWebNMSModulesAreStarted passes, so
	 * later calls return at once.
	 */
	private static boolean nms_started = false;
	
	/**
	 * Connection-pool prepared statement IDs; -1 means the query has not been registered with the
	 * pool yet.
	 */
	private static int idToQueryEvent = -1; 
	private static int idToQueryAlert = -1; 
	private static int idToQueryMaxEventTime = -1; 
	private static boolean initialized = false;
	
	private static boolean central_repair_mode = false;

	
	/**
	 * Shared array that getIdleTimeValues overwrites in place and returns directly, so its
	 * contents depend on the last positive value passed.
	 */
	private static int[] idleTimeValues = { 600, 1200, 1800, 2400 };
	
	/**
	 * Busy-waits in 50 ms steps, first for the global started flag and then for each
	 * RunProcessInterface in turn to report isInitialized. Exceptions from sleep are swallowed, so
	 * an interrupt does not end the wait. No timeout exists: if one module never initializes, the
	 * caller blocks for good.
	 */
	public static void waitTillWebNMSModulesAreStarted() {
		if ( nms_started == true )  {
			return ;
		}
		
		while ( NmsUtil.webNMSModulesStarted == false ) {
			try 
				{ Thread.sleep ( 50 ) ; 
			} 
			catch ( Exception e )  {} 
		}
		
		// The module list is walked only after the started flag is true, and one module at a time;
		// a slow module delays the checks of the ones after it.
		for (Enumeration e = NmsUtil.runProcessModules.elements();e.hasMoreElements();)  { 
			RunProcessInterface rpi =  (RunProcessInterface) e.nextElement() ;	
			while ( rpi.isInitialized() == false ) {
				try 
					{ Thread.sleep ( 50 ) ; 
				} 
				catch ( Exception ex )  {} 
			}

			
		}
		
		nms_started = true;
	}
	
	public static boolean isServerInitialized (){
		return initialized ;
	}
	public static void setIsServerInitialized ( boolean init ){
		initialized = init;
	}
	
	/**
	 * Returns DBServer.topodb as it stands, which can be null early on; that is why the register
	 * methods poll this method.
	 */
	public static TopoAPI getTopoAPI() {
		return DBServer.topodb ;
	}
	    
	/**
	 * Polls NmsUtil every 200 ms until the UserStorageAPI is available, then caches it.
	 */
	public static UserStorageAPI getUserStorageAPI() {
		if( storeApi == null){
			while ((storeApi = (UserStorageAPI) NmsUtil.getAPI ( "UserStorageAPI" ) ) == null ) {
				 try 
				 	{ Thread.sleep ( 200 ) ; } 
				 catch ( InterruptedException ie )  {} 
			}
		}
		return storeApi;
	}

	/**
	 * Waits until the topology API exists, then registers the observer. Any exception from
	 * register is discarded, so the caller cannot tell whether registration worked.
	 */
	public static void registerWithTopoAPI (TopoObserver observer) {
		
		TopoAPI topoAPI = null;
	
		while ((topoAPI = getTopoAPI()) == null) {
			 try 
			 	{ Thread.sleep(200) ; } 
			 catch ( InterruptedException ie )  {}
		}
		
		try {
			topoAPI.register (observer);
		}
		catch (Exception e){
		}
	}
	
	/**
	 * Same wait-then-register pattern as the observer overload, for action listeners; register
	 * failures are also discarded.
	 */
	public static void registerWithTopoAPI (TopoActionListener listener) {
		
		TopoAPI topoAPI = null;
		
		while ((topoAPI = getTopoAPI ()) == null) {
			try 
			 	{ Thread.sleep(200) ; } 
			catch ( InterruptedException ie )  {}
		}
		
		try {
			topoAPI.register (listener);
		}
		
		catch (Exception e){
		}
	}

	
	/**
	 * Generic version of the API wait. Unlike getUserStorageAPI it caches nothing, so each call
	 * polls NmsUtil again, and it blocks indefinitely for a name that never resolves.
	 */
	public static Object getAPI(String clsName) {
		Object api = null;
		while ((api = NmsUtil.getAPI ( clsName ) ) == null) {
			try 
			 	{ Thread.sleep(200);  } 
			catch ( InterruptedException ie )  {}
		}
		return api;
	}

	private static boolean distributed = false;

	public static boolean isDistributed() 
	{
		return distributed;
	}
	
	public static void setDistributed(boolean dist)
	{
		distributed = dist;
	}
	
	public static ConnectionPool getConnectionPool(){
		return ConnectionPool.getInstance();
	}
	
	public static void setCentralRepairMode( boolean repairMode ) 
    {
		central_repair_mode = repairMode;
    }
    
    public static boolean isCentralRepairMode() 
    {
    	return central_repair_mode;
    }
    
    /**
     * Returns the SEVERITY of the first Alert row whose ENTITY matches, or -1 when no row matches
     * or any error occurs. The statement is registered with the pool once by ID, then fetched and
     * handed back on every call.
     */
    public static int getSeverityForEntity(String entity)
    {
    	int severity = -1;
    	ResultSet rs = null;
    	ConnectionPool pool = NmsUtil.relapi.getConnectionPool();
    	PreparedStatementWrapper wrapper = null;
    	PreparedStatementWrapper wrapper1 = null;
    	try{
    			
    		// Lazy registration: the first call stores the ID, and later calls reuse it.
    		if (idToQueryAlert  == -1){
    			prepareAlertQueryStatement ();
    		}
    		
    		wrapper = pool.fetchPreparedStatement(idToQueryAlert);
    		
    		PreparedStatement stmt = wrapper.getPreparedStatement();
    	   	
    	   	stmt.setString(1, entity);
    	   	
    	   	rs = stmt.executeQuery();
    	   	
    	   	if (rs.next())
    	   	{
    	   		severity = rs.getInt("SEVERITY");
    	   	}
    	   	    
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	} 
    	finally {
    		try {
    			if(rs != null) {
    				rs.close();
    			}
    		}catch (Exception e) {} 
    		// Hands the wrapper back in finally so the pooled statement is released even when the
    		// query throws.
    		pool.returnPreparedStatement(wrapper);
    	}
		
    	return severity;
    }
    
    /**
     * Registers the alert lookup with the pool; only the returned ID is kept, and
     * getSeverityForEntity uses it with fetchPreparedStatement.
     */
    private static void prepareAlertQueryStatement () {
    	String query = null;
    
    	query = "select SEVERITY from Alert where ENTITY = ?";
    	
    	
    	
    	idToQueryAlert  = NmsUtil.relapi.getConnectionPool().getPreparedStatementID(query);
    }
    
    /**
     * Registers two lookups: the latest TTIME for an entity, and the SEVERITY at a given entity
     * and TTIME. Their IDs go into idToQueryMaxEventTime and idToQueryEvent.
     */
    private static void prepareEventQueryStatement () {
    	String query = null;
    	String maxTimeQuery = null;
    	
    	maxTimeQuery = "select MAX(TTIME) from Event where ENTITY = ? ";
    	idToQueryMaxEventTime  = NmsUtil.relapi.getConnectionPool().getPreparedStatementID(maxTimeQuery);
    	
    	query = "select SEVERITY from Event where ENTITY = ? and TTIME = ?";
    	idToQueryEvent  = NmsUtil.relapi.getConnectionPool().getPreparedStatementID(query);
    }
    
    /**
     * Returns PARENTNODE values of IpAddress rows in the given network whose parent ManagedObject
     * has ISCONTAINER 'true'. Column names go through RelationalUtil.getAlias. The query has no
     * DISTINCT, so a container with several addresses in the network appears once per address.
     * Errors are swallowed, so the caller gets an empty or partial vector.
     */
    public static Vector getContainersOfNetwork ( String network ) {
    	String sqlString = "select "+RelationalUtil.getAlias("PARENTNODE")+" from IpAddress, ManagedObject where IpAddress."+
    	RelationalUtil.getAlias("PARENTNODE")+" = ManagedObject."+RelationalUtil.getAlias("NAME")+ " and ManagedObject."+
		RelationalUtil.getAlias("ISCONTAINER") + " ='true' and IpAddress."+ RelationalUtil.getAlias("PARENTNET")+" = ?;";
    	
    	Vector containers = new Vector();
    	ResultSet resultSet = null;
    	PreparedStatement stmt = null;
    	Connection con = null;
    	try {
    		con = getConnectionPool().getConnection();
    		stmt = con.prepareStatement ( sqlString ) ;
    		stmt.setString ( 1, network );
    		resultSet = stmt.executeQuery ();
    		
    		while ( resultSet.next() ) {
    			containers.addElement ( resultSet.getString(1) );
    		}
    		
    		resultSet.close ();
    		stmt.close ();
    		
    	}
    	catch ( Exception e ) {
    	}
    	finally {
    		try {
				if ( resultSet != null )
						resultSet.close ();
				
				boolean isSolidDB = false ;
				
				if ( isSolidDB) {
					if (  con.getAutoCommit() == true ) {
							con.commit ();
					}
				}
				
				if ( stmt != null )
					stmt.close ();
			}
			catch ( Exception e ) {}
    	}
    	
    	return containers;
    }
    
    /**
     * For a positive value, slot i becomes value*(i+1): for example 300 gives 300, 600, 900, 1200.
     * Zero or a negative value leaves whatever the array last held. Callers share the same array
     * object.
     */
    public static int[] getIdleTimeValues ( int  value ) {
      if (value > 0) {
        	int idleTimeLength = idleTimeValues.length;
          for(int i=0;i<idleTimeLength;i++) {
            idleTimeValues[i]= value + (value*i);
          }
      }
      
    
      return idleTimeValues;  
    }
    
    
  
    
	private static boolean isDMS = false;
    public static void setIsDMS (boolean DMS)
    {
    	isDMS = DMS ;
    }
    
    public static boolean isDMS ()
    {
    	return isDMS ;
    }
    
    /**
     * Scans ABOUT_PROPERTIES line by line and skips comments and blank lines. Each line splits at
     * its first space, or its first tab if there is no space. The part before the split is the
     * key; the trimmed rest is the value. The last BUILD_NUMBER line (case-insensitive key) with a
     * value other than empty or "NULL" wins. The method returns null if no such line exists or the
     * read fails.
     */
    public static String getBuildNumber() {
    	String buildNumber = null;
    	String file = FileConstants.ABOUT_PROPERTIES;
    	File txtfile = null;
    	try {
			txtfile = new File(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(txtfile)));
			String s = null;
			while ( ( s = reader.readLine() )  != null) {
				if (s.startsWith("#") || s.trim().equals("")) {
					continue;
				}
				// A line with neither a space nor a tab has no value part and is skipped.
				int space = s.indexOf(" ");
				if (space == -1) {
					space = s.indexOf("\t");
				}
				if (space == -1) {
					continue;
				}
				String parameter = s.substring(0, space);
				String value = (s.substring(space)).trim();
				
				if ( value != null && !value.equalsIgnoreCase("") && !value.equalsIgnoreCase("NULL") )   {
					if (parameter.equalsIgnoreCase("BUILD_NUMBER")) {
						buildNumber = value;
					}   
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
    	return buildNumber;
    }
    
    public static String smbFileFormat(String fileName) {
		if(fileName.startsWith("smb:\\")) {
			fileName = fileName.replace('\\','/');
	         fileName = fileName.replace("smb:/","smb://");
		}
		else {
	         fileName = fileName.replace('\\','/');
		}
		
		return fileName;
	}

	/**
	 * Same conversion as smbFileFormat, plus a trailing slash when one is missing, so "C:\dir"
	 * becomes "C:/dir/".
	 */
	public static String smbFileFormatForDirectory(String dirName) {
		if(dirName.startsWith("smb:\\")) {
			dirName = dirName.replace('\\','/');
	         dirName = dirName.replace("smb:/","smb://");
			dirName = (dirName.endsWith("/") ? dirName : dirName+"/");
		}
		else {
				dirName = dirName.replace('\\','/');
				dirName = (dirName.endsWith("/") ? dirName : dirName+"/");
				
		}
		return dirName;
	}
	
    
   /**
    * Drops the last ten decimal digits of the UID and adds 1. For example, 25000000123 /
    * 10000000000 = 2, then 2 * 10000000000 + 1 = 20000000001.
    */
   public static long getProbeIDForUID ( long uid ) {
    	return (( int ) ( uid / 10000000000L ) * 10000000000L) + 1L;	
    }
    
    /**
     * Server roles 1 and 2 use the STATE_FOLDER_PATH parameter when it is set. Every other role, a
     * missing parameter or an exception falls back to rootDir plus "state".
     */
    public static String getStateFolderPath()
	{
		try {
			switch (NmsUtil.getServerRole()) {
			case 1:
			case 2:	
				String stateFolderPath = NmsUtil.getParameter("STATE_FOLDER_PATH");
				if(stateFolderPath != null)
					return stateFolderPath;
				break;
			default:
				break;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return PureUtils.rootDir + "state";
	}
    
    /**
     * Marks the probe's FailOverDetails row ACTIVE for the given server mode, then updates the
     * DistributedNocUtil cache. If the update throws, it logs and returns false and leaves the
     * cache unchanged. The finally block still closes the statement and connection before that
     * return. It returns true even when no row matched.
     */
    public static boolean updateProbeStatus(String probeName, String serverRole) {
        long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
        Connection con = null;
        PreparedStatement stmt = null;
        String protocol = null;
        String hostName = null;
        int port = 0;
        try 
        {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            stmt = con.prepareStatement("UPDATE FailOverDetails SET STATUS='ACTIVE' where ID=? AND SERVERMODE=?");
            stmt.setLong(1, probeID);
            stmt.setString(2, serverRole);
            stmt.executeUpdate();
        } 
        catch (Exception e) 
        {
            OpManagerLogger.DISTERR.fail("Error while updating FailoverDetails :: ", e);
            return false;
        }
        finally 
        {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } 
            catch (Exception ex) 
            {
                ex.printStackTrace();
            }
            try {
                if (con != null) {
                    con.close();
                }
            } 
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        DistributedNocUtil.getInstance().updateCache(5, probeName, "ACTIVE", serverRole);
        return true;
    }
    
    /**
     * In-memory failure threshold, starting at 1, set through setFailureThreshold.
     */
    private static int consecutiveFailure = 1;
    public static int getFailureThreshold(){
    	return consecutiveFailure;
    }
    /**
     * Always stores the new value in memory. On role 1 it also reads FAILURETHRESHOLD from the
     * first region row, and rewrites every Region MO only when that value is nonzero and differs.
     * A 0 result, which means no region rows or a failed read, skips the database update.
     */
    public static void setFailureThreshold(int failureCnt){
    	consecutiveFailure = failureCnt;
		if (NmsUtil.getServerRole()  == 1)	
		{
			int prevThreshold = getPreviousValue("mo.FAILURETHRESHOLD");
			if(prevThreshold != 0 && prevThreshold != consecutiveFailure){
				try {
					NmsUtil.relapi.execute("UPDATE ManagedObject SET FAILURETHRESHOLD="+failureCnt+" WHERE TYPE='Region'");
				}catch (Exception e) {}
			}
		}
    }
    
    /**
     * Probe status update interval, default 60, which sendToAllProbes writes to the Region MOs and
     * sends to each probe.
     */
    private static int probeStatusUpdateInterval = 60;
    public static int getProbeStatusUpdateInterval(){
    	return probeStatusUpdateInterval;
    }
    
    /**
     * Stores the interval. On role 1 it counts the region MOs already at this interval; if that
     * count differs from the probe list size, it starts a thread running sendToAllProbes. The
     * caller returns before the database update and the sends finish. Example: with 3 probes and 2
     * already at 60, setting 60 gives a count of 2, so the push runs.
     */
    public static void setProbeStatusUpdateInterval(int interval){
    		probeStatusUpdateInterval = interval;
    		if (NmsUtil.getServerRole()  == 1)
	    	{
	    		int previousIntervalProbeCount = getPreviousPollIntervalValue(interval);
	        	if(previousIntervalProbeCount != OpmeeHandler.getInstance().getProbeList().size()){	
	            	Thread updater = new Thread(){
	            		public void run(){
	            				sendToAllProbes();
	            			}
	    			};	
	    			updater.start();
	    		}
	    	}		
    }
    
    /**
     * Counts region MOs (ManagedObject joined with RegionalServerInfo) whose POLLINTERVAL equals
     * the argument. It returns 0 when there is no result row or the query fails.
     */
    public static int getPreviousPollIntervalValue(int pollInterval){
		ResultSet rs = null; PreparedStatement ps = null;
		int interval = 0;		
		try {
			String query = "select count(*) from ManagedObject mo INNER JOIN RegionalServerInfo rsi ON rsi.NAME=mo.NAME where mo.POLLINTERVAL = ?";				
			ps = NmsUtil.relapi.getConnection().prepareStatement(query);
			ps.setInt(1, pollInterval);
			rs = ps.executeQuery();
			if(rs.next()){
				return rs.getInt(1);
			}			
		} catch(Exception ex) {
			OpManagerLogger.DISTERR.fail("[NmsWrapperUtil] Error while retriveing polling interval. " + ex
					.getMessage(), ex);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
				OpManagerLogger.DISTERR.fail("[NmsWrapperUtil] Error while closing the resultset for polling interval. " + ex
						.getMessage(), ex);
			}
			try {
				if (ps != null)
					ps.close();
			} catch (Exception ex) {
				OpManagerLogger.DISTERR.fail("[NmsWrapperUtil] Error while closing the preparedStatement for polling interval. " + ex
						.getMessage(), ex);
			}
		}	
		return interval;
	}
    
    /**
     * The column name is concatenated into the SQL. The method returns the integer from the first
     * joined region row, and the query sets no order, so any region can come first. It returns 0
     * when there are no rows or on error.
     */
    public static int getPreviousValue(String columnName){
		ResultSet rs = null;
		int interval = 0;		
		try {
			String query = "select "+columnName+" from ManagedObject mo INNER JOIN RegionalServerInfo rsi ON rsi.NAME=mo.NAME";				
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
			if(rs.next()){
				return rs.getInt(1);
			}			
		} catch(Exception ex) {
			OpManagerLogger.DISTOUT.log("[NmsWrapperUtil] Error while retriveing polling interval. " + ex
					.getMessage(), 3);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {}
		}	
		return interval;
	}

    /**
     * Fills moID, siteID and startID from the Region MO with this name. The Properties stay empty
     * when no row matches or the query fails.
     */
    public static Properties getRegionIDProps(String probeName) {
		Properties p = new Properties();
		ResultSet rs = null;PreparedStatement ps = null;
		try {
			String query = "select MOID,SITEID,STARTID from ManagedObject mo INNER JOIN RegionalServerInfo rsi on mo.NAME=rsi.NAME where TYPE='Region' and mo.NAME = ?";
			ps = NmsUtil.relapi.getConnection().prepareStatement(query);
			ps.setString(1, probeName);
			rs= ps.executeQuery();
			if(rs.next()){
				long moId = rs.getLong(1);
				long siteId = rs.getLong(2);
				long startId = rs.getLong(3);
				p.setProperty("moID", ""+moId);
				p.setProperty("siteID", ""+siteId);
				p.setProperty("startID", ""+startId);
			}
		} catch(Exception ex) {
			OpManagerLogger.DISTOUT.log("[NmsWrapperUtil] Error while retriveing MO Props "+ ex.getMessage(), 3);
		}finally{
			try{
				if(rs != null)
					rs.close();
				}catch(Exception ex){}
			try{
				if(ps != null)
					ps.close();
				}catch(Exception ex){}	
		}
		return p;
	}
    
    /**
     * Follows RegionalServerInfo through the customer map to CustomerInfo. It stores STARTID as
     * startID and the customer ID under the key siteID, and returns an empty Properties when no
     * mapping exists.
     */
    public static Properties getRegionIDProperties(String probeName) {
		Properties p = new Properties();
		ResultSet rs = null;PreparedStatement ps = null;
		try {
			String query = "select STARTID , ci.CUSTOMERID from RegionalServerInfo rsi inner join CustomerToRegionalServerMap crm on rsi.STARTID=crm.REGIONALSERVERID inner join CustomerInfo ci on ci.CUSTOMERID = crm.CUSTOMERID where rsi.NAME = ?";
			ps = NmsUtil.relapi.getConnection().prepareStatement(query);
			ps.setString(1, probeName);
			rs= ps.executeQuery();
			if(rs.next()){
				long startId = rs.getLong(1);
				long siteId = rs.getLong(2);
				p.setProperty("siteID", ""+siteId);
				p.setProperty("startID", ""+startId);
			}
		} catch(Exception ex) {
			OpManagerLogger.DISTOUT.log("[NmsWrapperUtil] Error while retriveing Props for Region "+ ex.getMessage(), 3);
		}finally{
			try{
				if(rs != null)
					rs.close();
				}catch(Exception ex){}
			try{
				if(ps != null)
					ps.close();
				}catch(Exception ex){}	
		}
		return p;
	}

    
    /**
     * A probe with no customer mapping yields empty properties, so parseLong(null) throws, and the
     * catch turns that into false. STARTID is passed on as the probe ID.
     */
    public static boolean insertRegionMo( String regionID ) {
		try {
			Properties regionProps = getRegionIDProperties( regionID );
			long siteID = Long.parseLong(regionProps.getProperty("siteID"));
			long startID = Long.parseLong(regionProps.getProperty("startID"));
				
			return insertRegionMo(regionID , startID , siteID);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
    
    /**
     * Inserts a ManagedObject row by position with no column list, so the 23 values must match the
     * table's column order. The region ID fills slots 1, 2 and 15, the probe ID slots 21 and 22,
     * and the site ID slot 23. try-with-resources closes the statement.
     */
    private static boolean insertRegionMo(String regionID, long probeID, long siteID) {
		OpManagerLogger.DISTOUT.log("Inserting MO for Region "+ regionID, 3);
		String query = "INSERT INTO ManagedObject VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query))	{
        	
            ps.setString(1, regionID);
            ps.setString(2, regionID);
            ps.setString(3, "NULL");
            ps.setString(4, "Region"); 
            ps.setString(5, "true");
            ps.setInt(6, 5);
            ps.setInt(7, 1);
            ps.setInt(8, 0);
            ps.setInt(9, 300);
            ps.setString(10, String.valueOf(System.currentTimeMillis()));
            ps.setString(11, String.valueOf(System.currentTimeMillis()));				
            ps.setString(12, "usertest");
            ps.setString(13, "com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester");
            ps.setString(14, "RegionalServerInfo");				
            ps.setString(15, regionID);
            ps.setString(16, "NULL");
            ps.setString(17, "false");				
            ps.setString(18, "false");			
            ps.setString(19, "false");
            ps.setInt(20, 1);
            ps.setLong(21, probeID);	
            ps.setLong(22, probeID);
            ps.setLong(23, siteID);
	    
            ps.executeUpdate();
        } 
        catch (Exception ex) {
			OpManagerLogger.DISTERR.fail("Exception while inserting the MO for Region. ", ex);
			return false;
		}
		return true;
	}
    /**
     * First sets POLLINTERVAL on every Region MO, then sends each probe a DataObject built from
     * one shared request map (requestType 8 plus the interval), addressed with that probe's name
     * as region ID. The first exception stops the loop, so later probes get nothing.
     */
    private static void sendToAllProbes(){
    	try{
    		Vector probeNames = OpmeeHandler.getInstance().getAllProbeNames();			
    		NmsUtil.relapi.execute("UPDATE ManagedObject SET POLLINTERVAL="+getProbeStatusUpdateInterval()+" WHERE TYPE='Region'");
    	Map request = new HashMap();		
			request.put("requestType", 8);
			Vector updateToBeSendList = (Vector)probeNames.clone();			
			for(int i =0; i < probeNames.size(); i++){				
				String probeName = (String) probeNames.get(i);				
				// The interval is read again on each pass, so a concurrent setter call can change
				// the value that later probes receive.
				request.put("interval", getProbeStatusUpdateInterval());			
				DataObject dataObj = DataObjectUtil.getDataObject(request);
				dataObj.setRegionID(probeName);
				ITOMEEDataTransfer.getInstance().sendData(probeName, dataObj, 21, true);
	        }	
    	}catch (Exception e) {
			e.printStackTrace();
		}
    }
}
