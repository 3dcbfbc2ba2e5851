/*
 * Exports one time window of an archived table to a delimited text file, picking the export path
 * once by database type. A singleton is created at class load, and a static block binds it to the
 * SQL Server handler or the PostgreSQL-family handler. For the PostgreSQL family, the same block
 * also decides whether the database host is remote. Callers enter through notifyArchiveEvent, or
 * through notifyArchiveEventWithLock to pin a backend connection first. That method gates on
 * server role, validates the inputs and hands off to the bound handler, which builds the query,
 * writes rows and tracks the file name in archiveVec while it runs.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.me.itom.framework.fos.SharedFolderConnectionChecker;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.OpmeeDistributionHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class NotifyMonitorEvents
{
    /**
     * Bound exactly once in the static block below; every call to notifyArchiveEvent dispatches
     * through it.
     */
    private NotificationHandler handler= null;
    /**
     * This initializer sits above the static block, so nme already exists when the block assigns
     * its handler and the inner-class instances are created.
     */
    private static NotifyMonitorEvents nme = new NotifyMonitorEvents();

    /**
     * Holds the data file names currently being written; each handler adds the name before
     * querying and removes it in its finally block, so early returns also clear it.
     */
    public static Vector archiveVec = new Vector();

    /**
     * Runs once at class load, so a database-type switch needs a restart to take effect. Handlers
     * are non-static inner classes and must be created through the nme instance.
     */
    static//static block
    {
        if (ITOMDBParamUtil.getInstance().isMSSQL()) //MSSQL Block
        {
        	nme.handler = nme. new MSSQLHandler();
        }
        else //Rest DB block
        {
        	nme.handler = nme. new PgSQLHandler();
        	//To get the db host IP.
        	String url=PureServerUtils.url;
    		int startpos = url.indexOf("://");
    		int endpos = url.lastIndexOf(":");
    		if(endpos < startpos+3)
    		{
    			endpos = url.indexOf("/", startpos+3);
    			if(endpos == -1)
    			{
    				endpos = url.length();
    			}
    		}
    		String dbHost = url.substring(startpos+3,endpos);
    		
    		try {
				// A lookup failure is only printed, which leaves isRemoteDB false and sends
				// exports down the local path.
				InetAddress dbhostIP =  InetAddress.getByName(dbHost);
				/*
				 * Check for wildcard or loopback addresses like 127.0.0.1/127.0.1.1
				 *  */
				if(!(dbhostIP.isAnyLocalAddress() || dbhostIP.isLoopbackAddress()))
				{
					isRemoteDB = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
        }
    }
    /**
     * Declared after the static block with no initializer, so the value set there is kept; adding
     * "= false" here would reset it after the block runs.
     */
    public static boolean isRemoteDB;
    public static NotifyMonitorEvents getInstance()
    {
        return nme;
    }

    /**
     * The archive work runs only if a backend connection could be locked for this thread;
     * returnBEConnection is called either way.
     */
    public void notifyArchiveEventWithLock(String archivedTable,String timeWindow,
    		String lookupTableName,String startTime, String endTime) {
    	if(NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread())
    	{
    		notifyArchiveEvent(archivedTable, timeWindow, lookupTableName, startTime, endTime);
    	}
    	NmsUtil.relapi.getConnectionPool().returnBEConnection();
    	

    }

    public void notifyArchiveEvent(String archivedTable, String timeWindow,
    		String lookupTableName,String startTime, String endTime)
    {
        // Nothing is exported unless the server role is 2 and this is not a lite-mode probe.
        if(NmsUtil.getServerRole()==2 && !EEFrameworkUtil.isLiteModeProbe())
       {
        	// Table names may contain only letters, digits and underscores, and both times must be
        	// all digits, because these values are concatenated into SQL and into the data file
        	// name. The timeWindow is passed on as given.
        	String tableregex = "^[A-Za-z0-9_]+$";
            String numregex = "^[0-9]+$";
            if(!(archivedTable.matches(tableregex) && lookupTableName.matches(tableregex) && startTime.matches(numregex) && endTime.matches(numregex))){
            	OpManagerLogger.EE_ARCHIVELOG.fail("Invalid input detected in notifyArchiveEvent parameters: "+
            			"archivedTable=" + archivedTable + ", " +
            			"timeWindow=" + timeWindow + ", " +
            			"lookupTableName=" + lookupTableName + ", " +
            			"startTime=" + startTime + ", " +
            			"endTime=" + endTime, null);
                return;
            }
            // Goes through the singleton's handler, so the result is the same whichever instance
            // is used.
            nme.handler.notifyArchiveEvent(archivedTable, timeWindow, lookupTableName, startTime, endTime);
       }
    }


    /**
     * Implemented by the two inner handlers below; each writes its rows as tab-separated text to
     * the file named lookupTableName,startTime,endTime.
     */
    interface NotificationHandler
    {
        public void notifyArchiveEvent(String archivedTable, String timeWindow,
        		String lookupTableName, String startTime, String endTime) ;
    }

    /**
     * SQL Server export: runs the select over JDBC and writes every row itself.
     */
    class MSSQLHandler implements NotificationHandler
    {
    	@Override
        public void notifyArchiveEvent(String archivedTable, String timeWindow,
        		String lookupTableName, String startTime, String endTime)
        {
            String dataDir = FileHandler.getFilePath("communication"+File.separator+"archivedata"+File.separator+"data");
            // For example, lookup table "T1" with times 100 and 200 gives the file "T1,100,200" in
            // the data directory; backslashes are then turned into forward slashes.
            String dataFileName = lookupTableName+","+startTime+","+endTime;
            String srcFile = dataDir+File.separator+dataFileName;
            srcFile = srcFile.replace('\\','/') ;

            StringBuilder query = new StringBuilder("select ");
            
            // When time zone handling is on, the column list is built explicitly so DATETIME
            // columns can be shifted; STATS tables are always read with "*".
            if(NOCServerCommAPI.getInstance().getHandleTimeZone() && !lookupTableName.toUpperCase().startsWith("STATS"))
            {
            	constructQueryForMSSQL(query,archivedTable);
            }
            else
            {
            	query = query.append("* ");
            }
            query = query.append("from ").append(archivedTable).append(" where ").append(timeWindow);


            ResultSet rs= null;
            OutputStream fos = null;
            PrintWriter pw = null;
            PreparedStatement ps1 = null;
            
            try
            {
            		
                    // Registered before validation, so even the invalid-query return passes
                    // through the finally block that removes it.
                    archiveVec.add(dataFileName);
                    OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE NOTIFICATION : Archive notification for table : "+archivedTable+". About to execute query : "+query,2);
                    // The query is checked as a whole before execution; on failure only a log
                    // entry is written and no file is created.
                    if(!OpManagerUtil.getInstance().isValidQuery(query.toString()))
                    {
                    	OpManagerLogger.EE_ARCHIVELOG.fail("Invalid query", null);
                    	return;
                    }
                    ps1 = NmsUtil.relapi.getConnectionPool().getPreparedStatement(query.toString());
                    rs= ps1.executeQuery();

                    ResultSetMetaData rsmd = rs.getMetaData();
                    int count = rsmd.getColumnCount();			

                    FileHandler dataFileHandle = new FileHandler(srcFile);
                    // This check runs after the query has executed but before the output stream
                    // opens; a disconnected share records an ARCHIVE_FAILURE error entry and skips
                    // the file.
                    if(SharedFolderConnectionChecker.isNetworkShareDisconnected())
                    {
                    	OpManagerLogger.EE_ARCHIVELOG.fail("Shared Folder disconnected", null);
                    	String msg = "Archive Failure:" +
                    			"archivedTable=" + archivedTable + ":" +
                    			"timeWindow=" + timeWindow + ":" +
                    			"lookupTableName=" + lookupTableName + ":" +
                    			"startTime=" + startTime + ":" +
                    			"endTime=" + endTime;
                    	
                    	OpmeeDistributionHandler.getInstance().addErrorEntry("ARCHIVE_FAILURE",msg,System.currentTimeMillis());
                    	return;
                    }

                    fos = dataFileHandle.getOutputStream();
                    pw =new PrintWriter(fos);
                    // Each row is its columns joined by tabs and ended with CRLF, with SQL NULL
                    // written as an empty field; e.g. ("a", NULL, "c") becomes "a\t\tc\r\n".
                    while(rs.next()){
                            StringBuilder row = new StringBuilder();	       				            
                            String data = rs.getString(1);
                            if(data == null)
                        	{
                            	data="";
                        	}
                        	row.append(data);
                            for(int i=2;i<=count;i++){
                            	String subsequentData = rs.getString(i);
                            	if(subsequentData == null)
                            	{
                            		subsequentData="";
                            	}
                            	row.append("\t").append(subsequentData);
                            }
                        row.append("\r\n");
                        //to write the row.
                        pw.write(row.toString());
                    }
                    pw.flush();
                    fos.flush();
                    rs.close();			
                    OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE NOTIFICATION : Data loaded from MSSQL table : "+archivedTable+" to file  : "+srcFile+" : really ? "+new File(srcFile).exists(),2);
            }
            catch(Exception e){
            	OpManagerLogger.DISTERR.fail(NmsUtil.GetString("Problem occured while loading data file from table  : "+archivedTable+" with query "+query),e);
            }
            finally{			
            	try{
                    // Runs on success, failure and early return alike, so the file name never
                    // stays in archiveVec.
                    archiveVec.remove(dataFileName);
            		if(rs != null){rs.close();}
            		if(pw != null){pw.close();}
            		if(fos != null){fos.close();}
            		if(ps1!=null){ps1.close();}
            	}catch(Exception e){e.printStackTrace();}
            	
            }
        }
    }

    /**
     * PostgreSQL-family export with three routes: a JDBC loop for a remote database or a central
     * SQL Server, a JDBC loop on non-Windows hosts unless USE_PG_COPY_QUERY is "true", and
     * otherwise a COPY streamed to the file.
     */
    class PgSQLHandler implements NotificationHandler
    {
    	@Override
        public void notifyArchiveEvent(String archivedTable, String timeWindow,
        		String lookupTableName, String startTime, String endTime)
        {

            PreparedStatement ps11 = null;
            PreparedStatement  ps = null;
            

            // Defaults to the state/communication/archivedata/data directory under the install
            // root; storage type 1 uses the FileHandler path instead.
            String dataDir = PureUtils.rootDir+"state"+File.separator+
					"communication" + File.separator +
					"archivedata" + File.separator +
					"data";
			
			if(FileHandler.getFileStorageType() == 1)
			{
				dataDir = FileHandler.getFilePath("communication" + File.separator +
						"archivedata" + File.separator + 
						"data");
			}
			// Holds -1 on non-Windows hosts; the same value later decides between the JDBC loop
			// and COPY.
			int osCheck = System.getProperty("os.name").toLowerCase().indexOf("windows");

			if(osCheck==-1){
			//to change the permissions of the Directory
			//file permissions for the folder state which in turn include child and all the respective sub directory contents
			File stateDir = new File(PureUtils.rootDir+File.separator+"state");
			if(stateDir.exists()){
				// The third argument false grants write permission to all users, not only the
				// owner. Each directory level from state down to the data directory is updated
				// only if it exists.
				stateDir.setWritable(true,false);
			}
			File communicationDir = new File(PureUtils.rootDir+File.separator+"state"+File.separator+"communication");
			if(communicationDir.exists()){
				communicationDir.setWritable(true,false);                                                    
			}                                                                                                                                                     
			File archiveDataDir = new File(PureUtils.rootDir+File.separator+"state"+File.separator+"communication"+File.separator+"archivedata");
			if(archiveDataDir.exists()){
				archiveDataDir.setWritable(true,false);
			}                                                                                                           
			File dataDirFile = new File(dataDir);
			if(dataDirFile.exists()){
				dataDirFile.setWritable(true,false);
			}
			}

			// Read on every call, unlike isRemoteDB, which is fixed at class load.
			boolean centralDbFlag = isCentralMssql();
            String dataFileName = lookupTableName+","+startTime+","+endTime;
            String srcFile = dataDir+File.separator+dataFileName;
            srcFile = srcFile.replace('\\','/') ;

            StringBuilder executeQuery = new StringBuilder("select ");

            ResultSet rs= null;
            OutputStream fos = null;
            PrintWriter pw = null;
            
            if(NOCServerCommAPI.getInstance().getHandleTimeZone() && !lookupTableName.toUpperCase().startsWith("STATS"))
            {
            	constructQueryForPgSQL(executeQuery,archivedTable);
            }
            else
            {
            	executeQuery = executeQuery.append("* ");
            }
            executeQuery = executeQuery.append("from ").append(archivedTable).append(" where ").append(timeWindow);

            try
            {

                        archiveVec.add(dataFileName);
                        String query = executeQuery.toString();
                        
                        if(!OpManagerUtil.getInstance().isValidQuery(query.toString()))
                        {
                        	OpManagerLogger.EE_ARCHIVELOG.fail("Invalid query", null);
                        	return;
                        }
                        
                        // This route writes the file and returns at its end, so CopyToRemoteServer
                        // below is not reached for a remote database or a central SQL Server.
                        if(isRemoteDB || centralDbFlag)
						{
							//to insert null while data uploading if database is remote
							OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE NOTIFICATION : Archive notification for table : "+archivedTable+". About to execute query [REMOTE DB]: "+query,2);
							ps = NmsUtil.relapi.getConnectionPool().getPreparedStatement(query);
							rs=ps.executeQuery();
							ResultSetMetaData rsmd = rs.getMetaData();
							int count = rsmd.getColumnCount();			
			
							FileHandler dataFileHandle = new FileHandler(srcFile);
							if(FileHandler.isNetworkShareDisconnected())
							{
								OpManagerLogger.EE_ARCHIVELOG.fail("Shared Folder disconnected", null);
								String msg = "Archive Failure:" +
											"archivedTable=" + archivedTable + ":" +
											"timeWindow=" + timeWindow + ":" +
											"lookupTableName=" + lookupTableName + ":" +
											"startTime=" + startTime + ":" +
											"endTime=" + endTime;
				
								OpmeeDistributionHandler.getInstance().addErrorEntry("ARCHIVE_FAILURE",msg,System.currentTimeMillis());
								return;
							}
			
							fos = dataFileHandle.getOutputStream();
							pw =new PrintWriter(fos);
							while(rs.next()){
									StringBuilder row = new StringBuilder();
									String data = rs.getString(1);
									if(data == null)
                        			{
										// Only when the central database is SQL Server does NULL
										// become an empty field; otherwise data stays null and
										// StringBuilder appends the text "null".
										data = centralDbFlag  ? "" : data;
                        			}
                        			row.append(data);
									for(int i=2;i<=count;i++){
										String subsequentData = rs.getString(i);
										if(subsequentData == null)
		                            	{
											subsequentData= centralDbFlag ? "" : subsequentData;
		                            	}
										row.append("\t").append(subsequentData);
									}
								row.append("\r\n");
								//to write the row.
								pw.write(row.toString());
							}
							pw.flush();
							fos.flush();
							rs.close();
							OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE NOTIFICATION : Data loaded from PGSQL table [REMOTE DB]: "+archivedTable+" to file  : "+srcFile+" : really ? "+new File(srcFile).exists(),2);
							// Skips the COPY route and the remote copy step; the finally block
							// still closes resources and clears archiveVec.
							return;
						
                    	}

							// Takes the JDBC route on non-Windows hosts unless USE_PG_COPY_QUERY
							// is set to "true" (case ignored); on Windows, or with that flag, COPY
							// is used.
							if(osCheck == -1 && (NmsUtil.getParameter("USE_PG_COPY_QUERY")==null || !NmsUtil.getParameter("USE_PG_COPY_QUERY").equalsIgnoreCase("true"))){			
								ps11 = NmsUtil.relapi.getConnectionPool().getPreparedStatement(query);
								rs=ps11.executeQuery();
								ResultSetMetaData rsmd = rs.getMetaData();
								int count = rsmd.getColumnCount();			
				
								FileHandler dataFileHandle = new FileHandler(srcFile);
								if(FileHandler.isNetworkShareDisconnected())
								{
									OpManagerLogger.EE_ARCHIVELOG.fail("Shared Folder disconnected", null);
									String msg = "Archive Failure:" +
												"archivedTable=" + archivedTable + ":" +
												"timeWindow=" + timeWindow + ":" +
												"lookupTableName=" + lookupTableName + ":" +
												"startTime=" + startTime + ":" +
												"endTime=" + endTime;
					
									OpmeeDistributionHandler.getInstance().addErrorEntry("ARCHIVE_FAILURE",msg,System.currentTimeMillis());
									return;
								}
				
								fos = dataFileHandle.getOutputStream();
								pw =new PrintWriter(fos);
								while(rs.next()){
										StringBuilder row = new StringBuilder();
										String data = rs.getString(1);
										// No null check on this route, so a SQL NULL is written as
										// the four letters "null".
										row.append(data);
										for(int i=2;i<=count;i++){
											String subsequentData = rs.getString(i);
											row.append("\t").append(subsequentData);
										}
									row.append("\r\n");
									//to write the row.
									pw.write(row.toString());
								}
								pw.flush();
								fos.flush();
								rs.close();
							}else{			
							// Writes straight to srcFile through FileOutputStream rather than
							// FileHandler, so the shared-folder check above does not apply here.
							FileOutputStream fileOut = null;
							try {
								fileOut = new FileOutputStream(srcFile);
								if(ITOMDBParamUtil.getInstance().isPgSQL())
								{
								CopyManager cm = new CopyManager((BaseConnection) NmsUtil.relapi.getConnectionPool().getConnection());
								// The server streams the query result in COPY text format, which
								// is tab-separated with newline row ends and NULL written as \N,
								// so the layout differs from the JDBC routes.
								cm.copyOut("COPY ("+query+") TO STDOUT", fileOut);
								}
								else if(ITOMDBParamUtil.getInstance().isKingbase())
								{
									com.kingbase8.copy.CopyManager cm = new com.kingbase8.copy.CopyManager((com.kingbase8.core.BaseConnection) NmsUtil.relapi.getConnectionPool().getConnection());
									cm.copyOut("COPY ("+query+") TO STDOUT", fileOut);
								}
							}
							catch(Exception e){
								// Rethrown so the outer catch logs the failure and the log and
								// copy steps below are skipped.
								throw e;
							}finally{
								if(fileOut != null){
									try{
										fileOut.close();
									}catch(Exception e){}
								}
							}
								}																	
								
								OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE NOTIFICATION : Archive notification for table : "+archivedTable+". About to execute query : "+query,2);
                                OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE NOTIFICATION : Data loaded from PgSQL table : "+archivedTable+" to file  : "+srcFile+" : really ? "+new File(srcFile).exists(),2);
                                //to copy archive file to remote server
								 CopyToRemoteServer(srcFile, dataFileName);
                               
            				 }catch(Exception e){
            				 	OpManagerLogger.DISTERR.fail(NmsUtil.GetString("Problem occured while loading data file from table  : "+archivedTable+" with following query "+executeQuery),e);
            				 }
                        finally{			
                                try
                                {
                                        // Closes whichever statement was opened, ps for the remote
                                        // route or ps11 for the local JDBC route; each is
                                        // null-checked because at most one is set.
                                        archiveVec.remove(dataFileName);
                    	if(rs  != null){rs.close();}
                    	if(pw != null){pw.close();}
                    	if(fos != null){fos.close();}
                    	if(ps11!=null){ps11.close();}
						if(ps!=null){ps.close();}
                                }catch(Exception e){e.printStackTrace();}
                         }
        }

    }



    /* this method will construct a query to format TIMESTAMP value from the given table name. */
    private void constructQueryForPgSQL(StringBuilder sb, String archiveTable)
    {
    	// Builds the column list into the caller's builder: DATETIME columns are converted from
    	// the central time zone to the probe time zone, and others are copied as-is. On any
    	// exception, such as no table definition being found, the failure is logged and the
    	// builder keeps only what was appended so far.
    	try{
    		TableDefinition td = MetaDataUtil.getTableDefinitionByName(archiveTable);
    		
    		if(td == null || td.getColumnList()==null || td.getColumnList().isEmpty())
    		{
    			// Archived tables may carry a suffix with no metadata of their own, so the
    			// definition of the base table found by getBaseTableName is used instead.
    			td = MetaDataUtil.getTableDefinitionByName(getBaseTableName(archiveTable));
    		}
    		
    		List columns = td.getColumnList();
    		
            for(int i=0;i<columns.size();i++)
            {
            	ColumnDefinition cd = (ColumnDefinition)columns.get(i);
                
                String columnName= cd.getColumnName();
                if(cd.getDataType().equals("DATETIME"))
                {
                	// Columns A (DATETIME) and B give "((A AT TIME ZONE 'c') AT TIME ZONE 'p') ,B
                	// ,"; the trailing comma is then deleted, leaving a space before the caller
                	// appends "from".
                	sb = sb.append("((").append(columnName).append(" AT TIME ZONE '").append(NOCServerCommAPI.getInstance().getCentralTimeZone()).append("') AT TIME ZONE '").append(NOCServerCommAPI.getInstance().getProbeTimeZone()).append("') ,");
                }
                else
                {
                	sb = sb.append(columnName).append(" ,");
                }
            }
            //To remove the last character.
            sb = sb.deleteCharAt(sb.length() - 1);
    	}
    	catch(Exception e)
    	{
    		OpManagerLogger.DISTERR.fail(NmsUtil.GetString("Exception while getting table information for : "+archiveTable),e);
    	}

    }

    /* this method will construct a query to format TIMESTAMP value from the given table name. */
    private void constructQueryForMSSQL(StringBuilder sb, String archiveTable)
    {
    	 // Millisecond offset added to every DATETIME column, read once before the column loop.
    	 int diff = NOCServerCommAPI.getInstance().getTimeDiff();
    	 TableDefinition td = null;

    	try
    	{
    		td = MetaDataUtil.getTableDefinitionByName(archiveTable);
    		
    		if(td == null || td.getColumnList()==null || td.getColumnList().isEmpty())
    		{
    			td = MetaDataUtil.getTableDefinitionByName(getBaseTableName(archiveTable));
    		}
    		
    		List columns = td.getColumnList();
    		
            for(int i=0;i<columns.size();i++)
            {
                ColumnDefinition cd = (ColumnDefinition)columns.get(i);
                
                String columnName= cd.getColumnName();
                if(cd.getDataType().equals("DATETIME"))
                {
                	// For diff 3600000, a column T becomes "DATEADD(ms,3600000,T) ,"; as in the
                	// PostgreSQL variant, the last comma is then removed.
                	sb = sb.append("DATEADD(ms,"+diff+","+columnName+") ,");
                }
                else
                {
                	sb = sb.append(columnName).append(" ,");
                }
            }
            //To remove the last character.
            sb = sb.deleteCharAt(sb.length() - 1);
        }catch(Exception e)
        {
        	OpManagerLogger.DISTERR.fail(NmsUtil.GetString("Exception while getting table information for "+archiveTable),e);
        }
    }
    
    
    /**
     * Turns a millisecond offset into hours:minutes with no zero padding; 19800000 is 330 minutes,
     * giving "+5:30", and 3600000 gives "+1:0".
     */
    private String getFormatedTZ(int offSet)
    {
    	String tz = null;
    	if(offSet > 0)
    		tz="+";
    	
    	int totalminutes = offSet/(60*1000);
    	int hours = totalminutes/60;
    	int minutes = totalminutes%60;

    	tz=tz+hours+":"+minutes;
    	
    	return tz;
    }
    /**
     * Asks whether the database named by the Central property entry is SQL Server; the result
     * decides the null handling and the export route in PgSQLHandler.
     */
    private boolean isCentralMssql(){
		return ITOMDBParamUtil.getInstance().isMSSQL( EEPropsHandler.getProperty("Central", 3));
	}

	/**
	 * Copies the archive data file to the shared file storage.
	 * @param srcFile
	 */
	private boolean CopyToRemoteServer(String srcFile,String dataFileName)
	{
		// Copies the finished file to the shared storage data directory, but only when the storage
		// type is 2; for any other type it does nothing and still returns true.
		OutputStream ops = null;
		FileInputStream fis=null;
		
		try
		{
			FileHandler fHandle  = new FileHandler(FileHandler.getFilePath("communication" + File.separator +
					"archivedata" + File.separator + 
					"data"));
			
			FileHandler handler = fHandle;
			
			// With type 2 the target directory is created if missing, then the file is written
			// under the same name as the local one.
			if(FileHandler.getFileStorageType() == 2)
			{
				fis = new FileInputStream(srcFile);
				if(!fHandle.exists())
				{
					fHandle.mkdirs();
				}

				fHandle = new FileHandler(FileHandler.getFilePath("communication" + File.separator +
						"archivedata" + File.separator + 
						"data" + File.separator + dataFileName));
									
				ops = fHandle.getOutputStream();
				
				// Copies in chunks of up to 100 bytes, writing exactly the count each read
				// returns, until read gives -1.
				int BUFFER = 100;
				byte data[] = new byte[BUFFER];
				int count = 0;
				while ((count = fis.read(data, 0, BUFFER)) != -1) {
					ops.write(data, 0, count);
				}
				
			ops.flush();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				if(fis!=null)
				{
					fis.close();
				}
			}
			catch(Exception e){}
			
			try
			{
				if(ops!=null)
				{
					ops.close();
				}
			}
			catch(Exception e){}
		}
		
		// Reached on success or when no copy was needed; only an exception yields false.
		return true;
		
	}
    
    
    /**
     * Removes the archive suffix from a table name, then maps daily and hourly summary tables to
     * their raw table, whose definition supplies the columns.
     */
    private String getBaseTableName(String tableName)
    {
    	// Looks for a non-digit, an underscore and four digits and keeps the text through that
    	// non-digit; e.g. "IFHCDAILYSUM_1234" matches at "M_1234" and becomes "IFHCDAILYSUM",
    	// which the mapping below turns into "IFHCRAW".
    	Pattern suffixPattern = Pattern.compile("(\\D[_]\\d{4})");//Standard Suffix Table 
    	// Used only when the first pattern finds nothing, and cuts the name just before the first
    	// character this class matches, e.g. "TABLE1" becomes "TABLE".
    	Pattern bracketPattern = Pattern.compile("[\\d{4}[_\\d_\\d{4}]]");//Bracket Suffix Table 
    	
    	String baseName = tableName;
    	
    	Matcher suffixMatcher = suffixPattern.matcher(baseName);
    	Matcher bracketMatcher  = bracketPattern.matcher(baseName);
    	
    	if(suffixMatcher.find())
    	{
    		baseName = baseName.substring(0,suffixMatcher.start()+1);
    	}
    	else if(bracketMatcher.find())
    	{
    		baseName = baseName.substring(0,bracketMatcher.start());
    	}
    	
    	
		// Summary names map to their raw tables; any other name is returned unchanged after the
		// suffix cut.
		if (baseName.equals("IFHCDAILYSUM") || baseName.equals("IFHCHOURLYSUM")) {
			baseName = "IFHCRAW";
		} else if (baseName.equals("IFDAILYSUM") || baseName.equals("IFHOURLYSUM")) {
			baseName = "IFRAW";
		}else if(baseName.equals("IFHCEXTDAILYSUM") || baseName.equals("IFHCEXTHOURLYSUM")){
			baseName = "IFHCEXTRAW";
		}else if(baseName.equals("IFDAILYSUM") || baseName.equals("IFHOURLYSUM")){
			baseName = "IFRAW";
		}
    	
    	return baseName;
    }
    
}
