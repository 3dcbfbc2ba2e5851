/*
 * Keeps a probe's link to its central server working: it reads and rewrites the primary and
 * standby central endpoints stored in the CentralDetails table, checks that central can be reached
 * through a connection-check servlet and a data-transfer test, and caches the region's last update
 * time. updateCentralServerDetails ties the parts together in a fixed order: validate with
 * checkSameServerDetails, probe with checkConnection and testConnection, pause traffic through
 * SPPRegionalSession.haltCommunication, then write the table, the NOC server file and the live
 * session. The remaining methods build probe status mails, with upgrade precheck and failure
 * variants, and compare the probe's build number with central's.
 */
package com.me.opmanager.extranet.remote.services.probe;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.util.DBQueryUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;
import com.me.opmanager.extranet.remote.communication.https.probe.SPPHttpsRequest;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The only per-instance state is the initialized flag. Every other field is static, so its value
 * is shared by all instances and callers in the JVM.
 */
public class DistributedProbeUtil
{
    /**
     * Starts false and changes only through setIsProbeInitialized. Nothing in this class reads it
     * apart from its getter.
     */
    private boolean initialized= false;
    private static int idToStoreAuthKey = -1;
    private static ConnectionPool pool = null;
    /**
     * Starts true. It is changed only through setIsAlertFilterEnabled and read through
     * isAlertFilterEnabled.
     */
    private static boolean enableAlertFilter = true;
    public static boolean sendEventsImmediate = false;
    public static boolean isStandbyCentral = false;
    /**
     * -1 is the "not loaded" sentinel. getLastUpdateTimeOfRegion fills it from the database the
     * first time, and setLastUpdateTimeOfRegion overwrites it after each write, so later reads
     * skip the query.
     */
    public static long lastUpdateTimeOfRegion = -1;
    
    public static final int MAX_CONNECTION_DAYS = 7;
    public static final int ATTENTION_DAYS = 1;
    public static final int TROUBLE_DAYS = 4;
    /**
     * sendMail switches on the same literal values: 0 gives the probe-up mail, 1 the probe-down
     * mail, 3 the first-day mail, 5 the trouble-day mail, and any other value, 7 included, the
     * final-day mail.
     */
    public static final int RUNNING = 0;
    public static final int DOWN = 1;
    public static final int CONNECTIONLOST_ATTENTION = 3;
    public static final int CONNECTIONLOST_TROUBLE = 5;
    public static final int CONNECTIONLOST_CRITICAL = 7;
    
  
    public boolean isProbeInitialized()
    {
        return this.initialized;
    }
    public void setIsProbeInitialized( boolean init )
    {
        this.initialized =  init;
    }
    public static boolean isAlertFilterEnabled()
    {
    	return enableAlertFilter;
    }

    /**
     * Lazy read of the region's timestamp. The query runs only while the cache still holds -1, so
     * once a value is loaded or set, this returns memory without touching the database.
     */
    public static long getLastUpdateTimeOfRegion()
    {
    	if( lastUpdateTimeOfRegion == -1 )
    	{
    		// The row is picked by the region ID that NOCServerCommAPI currently reports, so the
    		// value belongs to this probe's own region.
    		lastUpdateTimeOfRegion = DBQueryUtil.getDataAsLong("SELECT LASTUPDATETIME FROM RegionalServerInfo WHERE NAME='"+ NOCServerCommAPI.getInstance().getRegionID()+"'");
    	}
    	
    	return lastUpdateTimeOfRegion;
    }

    /**
     * Stores the current wall-clock time in milliseconds as this region's LASTUPDATETIME and
     * mirrors it in the static cache. Errors are only printed, so callers cannot tell whether the
     * write happened.
     */
    public static void setLastUpdateTimeOfRegion()
    {
    	PreparedStatement preparedStmt = null;
    	try
    	{
    		preparedStmt = NmsUtil.relapi.getConnection().prepareStatement( "UPDATE RegionalServerInfo SET LASTUPDATETIME=? WHERE NAME=?" );
    		// Computed once so the database and the cache get the identical millisecond value.
    		long lastUpdateTime = new Date().getTime();
    	    preparedStmt.setLong( 1 , lastUpdateTime );
    	    preparedStmt.setString( 2 , NOCServerCommAPI.getInstance().getRegionID() );
    	    NmsUtil.relapi.executeUpdate( preparedStmt );
    	    // Assigned only after executeUpdate returns. If the update throws, the cache keeps its
    	    // previous value.
    	    lastUpdateTimeOfRegion = lastUpdateTime;
    	    
    	}
    	catch ( Exception e )
    	{
    		e.printStackTrace();
    	}
    	finally 
    	{
    		try 
    		{
    			// The statement is closed on both the success and the failure path. A close
    			// failure is printed and does not propagate.
    			if(preparedStmt!=null) 
    			{
    				preparedStmt.close();
    			}
            }
    		catch (SQLException se) 
    		{
               se.printStackTrace();
            }
    	}
    }
    
    public static void setIsAlertFilterEnabled( boolean enable )
    {
    	enableAlertFilter = enable;
    }
    
    /**
     * Checks that the given primary and standby details do not refer to the same server
     * and are not swapped with the existing primary and standby servers
     * @return Properties holding "errMsg1" when the check fails, empty otherwise
     */
    private Properties checkSameServerDetails(String primaryServerPort, String primaryServerName, String standbyServerPort, String standbyServerName, Properties primary, Properties standby) throws Exception
    {
    	// The checks run in order and the first failure returns at once, so at most one "errMsg1"
    	// is ever set. An empty result means every check passed.
    	Properties toRet = new Properties();
    	//checking that primary and standby details are same or not
		if(primaryServerName.equals(standbyServerName)&& primaryServerPort.equals(standbyServerPort))
    	{
    		//OPManager server entered in primary server and standby server details are same
    		toRet.put("errMsg1","primary server and standby server cannot be the same server");
    		return toRet;
        }
		// Names are resolved to IP addresses so that a hostname and its address count as the same
		// server. A name that does not resolve yields null, and each comparison that involves it
		// is then skipped rather than failed.
		String oldPrimaryServerIP=getServerIPAddress((String)primary.get("ServerName"));
	    String newPrimaryServerIP=getServerIPAddress(primaryServerName);
		String oldStandbyServerIP=getServerIPAddress((String)standby.get("ServerName"));
		String newStandbyServerIP=getServerIPAddress(standbyServerName);
		//checking whether primary and standby server details eneterd are same as exisiting standby and primary servers
		if (newPrimaryServerIP!=null && !"".equals(newPrimaryServerIP) && oldStandbyServerIP!=null && !"".equals(oldStandbyServerIP) && newPrimaryServerIP.equals(oldStandbyServerIP)&& primaryServerPort.equals(standby.get("ServerPort")))
    	{
    		toRet.put("errMsg1",NmsUtil.GetString("webclient.settings.probe.primary.standby"));
    		return toRet;
    	}
		// Mirror of the previous check: the new standby must not match the stored primary's
		// resolved IP and port.
		if (newStandbyServerIP!=null && !"".equals(newStandbyServerIP) && oldPrimaryServerIP!=null && !"".equals(oldPrimaryServerIP) && newStandbyServerIP.equals(oldPrimaryServerIP)&& standbyServerPort.equals(primary.get("ServerPort")))
    	{
    		toRet.put("errMsg1",NmsUtil.GetString("webclient.settings.probe.standby.primary"));
    		return toRet;
    	}
		return toRet;
    }
    
    /**
     * Returns IP address of the server from the serverName given
     * @param serverName
     * @return the IP address, or null if it cannot be resolved
     */
    private String getServerIPAddress(String serverName)
    {
    	try
    	{
    		// An IP literal comes back unchanged. A hostname triggers a lookup that can block on
    		// DNS. Any exception, not only an unknown host, falls through to the null return.
    		return InetAddress.getByName(serverName).getHostAddress();
    	}
    	catch (Exception e)
    	{
    		//ignoring this as this is not a mandatory check
    		OpManagerLogger.DISTOUT.log("DistributedProbeUtil :: getServerIPAddress :: UnknownHostException occurred for "+serverName+" :: "+e,3);
		}
    	return null;
    }
    /**
     * Validates the given central server details, tests the connection and updates them
     * @return Properties holding "successMsg" on success, or "errMsg" / "errMsg1" when the details
     * are invalid, central is unreachable or the update failed
     */
    public Properties updateCentralServerDetails(String primaryServerPort, String primaryProtocol, String primaryServerName, String standbyServerPort, String standbyProtocol, String standbyServerName)
    {
    	Properties toRet = new Properties();
        try
        {
        	// getCentralDetails returns an empty map when the table has no row or its read fails.
        	// The cast then yields null, and the next get throws inside this try, ending in the
        	// generic "errMsg" from the catch block.
        	Properties centralDetails = (Properties)this.getCentralDetails().get("CentralDetails");
            Properties primary = (Properties)centralDetails.get("PRIMARY");
            Properties standby = (Properties)centralDetails.get("STANDBY");
            // The duplicate and swap checks need existing primary and standby values to compare
            // against, so they run only when a standby row is stored.
            if(standby!=null)
            {
            	toRet=checkSameServerDetails(primaryServerPort, primaryServerName, standbyServerPort, standbyServerName, primary, standby);
            	if(toRet.containsKey("errMsg1"))
            	{
            		return toRet;
            	}
            }
            // A servlet-level reachability check on the new primary decides the branch. Exceptions
            // inside checkConnection are logged and come back as false, so an unreachable primary
            // drops into the standby branch below.
            boolean connStatus = checkConnection(primaryProtocol, primaryServerName, primaryServerPort);
            // Boolean.parseBoolean returns false for a missing property, so central counts as
            // single-node unless the flag is explicitly "true".
            boolean isMultiNodeEnabledInCentral = Boolean.parseBoolean(ITOMFosUtil.getInstance().getFosParams().getProperty("MULTI_NODE_ENABLED_IN_CENTRAL"));
            String serverName = null, protocol = null;
            Object serverPort ;
            if (connStatus)
            {
            	// A second, data-transfer level test. Any "errMsg" it reports aborts the method
            	// before the table, file or session is touched.
            	toRet = testConnection(primaryProtocol, primaryServerName, primaryServerPort, "Primary");
            	if(toRet.containsKey("errMsg"))
            	{
            		return toRet;
            	}
            	// In single-node mode only the primary is replaced. The caller's standby name and
            	// port are discarded in favour of the stored ones, and the standby protocol is
            	// forced to match the new primary. In multi-node mode the caller's standby values
            	// are kept as given.
            	if (standby != null && !isMultiNodeEnabledInCentral)
            	{
            		standbyProtocol = primaryProtocol;
            		standbyServerName = (String) standby.get("ServerName");
            		standbyServerPort = (String) standby.get("ServerPort");
            	}
            	// These three remember which endpoint actually passed the tests.
            	// updateCentralSession uses them later to re-point the live session.
            	protocol=primaryProtocol;
            	serverName = primaryServerName;
            	serverPort=primaryServerPort;
            	OpManagerLogger.DISTOUT.log("Details that are tested & updated Primary : " + primaryProtocol + "//:" + primaryServerName + ":" + primaryServerPort, 3);
            	// Records the verified primary for hostname-verification whitelisting under the
            	// CENTRAL_PRIMARY key, before any stored details change.
            	EEWhitelistHNVUtil.getInstance().updateHVNForWhitelisting("central", "CENTRAL_PRIMARY",primaryProtocol,primaryServerName,primaryServerPort);
            }
            else
            {
            	// With no stored standby there is nothing to fall back to once the primary check
            	// has failed.
            	if (standby == null)
                {
                    toRet.put("errMsg", NmsUtil.GetString("webclient.settings.probe.unreachable"));
                    return toRet;
                }
                connStatus = checkConnection(standbyProtocol, standbyServerName, standbyServerPort);

                if (connStatus == false)
                {
                    toRet.put("errMsg", NmsUtil.GetString("webclient.settings.probe.unreachable"));
                    return toRet;
                }
                                
            	toRet = testConnection(standbyProtocol, standbyServerName, standbyServerPort, "Standby");

                if (toRet.containsKey("errMsg"))
                {
                    return toRet;
                }
                // Mirror of the primary branch: in single-node mode the stored primary name and
                // port are kept and only the protocol follows the standby that passed.
                if (!isMultiNodeEnabledInCentral)
                {
                	//If standby details are passed without primary details.
                	primaryProtocol=standbyProtocol;
                	primaryServerName=(String)primary.get("ServerName");
                	primaryServerPort=(String)primary.get("ServerPort");

                }
                protocol=standbyProtocol;
                serverName = standbyServerName;
            	serverPort=standbyServerPort;
                OpManagerLogger.DISTOUT.log("Details that are tested & updated Standby : "+ standbyProtocol + "//:" + standbyServerName + ":" + standbyServerPort, 3);
                EEWhitelistHNVUtil.getInstance().updateHVNForWhitelisting("central", "CENTRAL_SECONDARY",standbyProtocol,standbyServerName,standbyServerPort);
            }
            // A fresh object, so the success result does not carry over any keys that
            // testConnection returned.
            toRet = new Properties();
            
            // While central is connected, traffic is paused and a check-connection object is sent.
            // The loop then waits up to five one-second sleeps for
            // SPPRegionalSession.centralStatus to turn false. After five, it goes on regardless.
            if(SPPRegionalSession.centralStatus)
            {
                //stopping further communication
                SPPRegionalSession.haltCommunication = true;
                OpManagerLogger.DISTOUT.log("Communication temporarily stopped during central details updation", 3);
                
                ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(formConnectionCheckDataObject()), 357, 1);
                int count = 0;
                while(SPPRegionalSession.centralStatus && count < 5)
                {
                    try
                    {
                        Thread.sleep(1000);
                        count++;
                    }
                    catch(Exception e){}
                }
            }
            // The order is table, NOC server file, then live session. If the session update fails,
            // the exception reaches the catch block below, but the table and file changes already
            // made stay in place.
            updateCentralDetailsTable(primaryServerPort, primaryProtocol, primaryServerName, standbyServerPort, standbyProtocol, standbyServerName);
            NOCServerCommAPI.getInstance().updateNOCServerFile(primaryServerPort, primaryProtocol, primaryServerName, standbyServerPort, standbyProtocol, standbyServerName);
            // serverPort holds a String in both branches. String.valueOf plus parseInt turns it
            // into the int the session call expects, and a non-numeric port throws into the catch
            // block.
            if (!SPPRegionalHandler.getInstance().updateCentralSession(serverName, Integer.parseInt(String.valueOf(serverPort)), protocol)) {
            	throw new Exception("Session Updation failed");
            }
            // Communication resumes only after the session points at the new endpoint, so no
            // traffic is sent with half-applied details.
            if(SPPRegionalSession.haltCommunication)
            {
                SPPRegionalSession.haltCommunication = false;
                OpManagerLogger.DISTOUT.log("Communication restarted after central details updation", 3);
            }
            toRet.put( "successMsg" , NmsUtil.GetString( "UpdatedSuccessFully" ) );
        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Exception occured during updating central configurations", e);
            // The failure path must clear the halt flag too. Otherwise a failed update would leave
            // communication with central stopped.
            if(SPPRegionalSession.haltCommunication)
            {
                SPPRegionalSession.haltCommunication = false;
                OpManagerLogger.DISTOUT.log("Communication restarted after central details updation failed", 3);
            }
            toRet.put( "errMsg" , NmsUtil.GetString( "webclient.admin.intf.unabletoupdate" ) );
        }
        return toRet;
    }
    /**
     * Builds a map with a single "CentralDetails" entry. It holds PRIMARY and, optionally, STANDBY
     * property sets (name, port, protocol, type, UP/DOWN status, optional certificate-error
     * fields), a localized status "msg", the multi-node flag and, for virtual-IP setups, the node
     * names. The map stays empty when the table has no row or any step before the final put
     * throws.
     */
    public Map getCentralDetails()
    {
        Map resultMap = new HashMap<>();
        boolean primaryStatus = false;
        String msg = "";
        ResultSet rs = null;
        try
        {
        	ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
        	boolean isMultiNodeEnabledInCentral = Boolean.parseBoolean(itomFosUtil.getFosParams().getProperty("MULTI_NODE_ENABLED_IN_CENTRAL"));
        	// The empty default avoids a null comparison. Only the value VIRTUAL_IP, in any letter
        	// case, counts as virtual-IP mode.
        	boolean isVipEnabledInCentral = itomFosUtil.getFosParams().getProperty("CENTRAL_CONNECTION_TYPE", "").equalsIgnoreCase("VIRTUAL_IP");
            Properties p = new Properties();
            Properties temp = new Properties();
            String serverName = null, protocol = null;
            int serverPort;
            String query = "select * from CentralDetails";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            // Only the first row is read, because the table is treated as holding a single
            // configuration.
            if(rs.next())
            {
                serverName = rs.getString("NOCSERVERNAME");
                // A non-numeric port throws NumberFormatException here. That is caught below, so
                // the method returns an empty map.
                serverPort = Integer.parseInt(rs.getString("NOCSERVERPORT"));
                protocol=rs.getString("NOCSERVERPROTOCOL");
                temp.put("ServerName", rs.getString("NOCSERVERNAME"));
                temp.put("ServerPort", rs.getString("NOCSERVERPORT"));
                temp.put("Protocol", protocol);
                temp.put("Servertype", "PRIMARY");
                
                // A row is UP only when the session is up and the endpoint NOCServerCommAPI is
                // currently using matches this row's name (case-sensitive) and port. The row
                // matching the live connection therefore reports UP, and any other row reports
                // DOWN.
                if(SPPRegionalSession.centralStatus && NOCServerCommAPI.getInstance().getNOCServerName().equals(serverName) && NOCServerCommAPI.getInstance().getNOCServerPort() == serverPort)
                {
                    temp.put("Status", "UP");
                    primaryStatus = true;
                    String key;
                    if (isMultiNodeEnabledInCentral) {
                    	// Multi-node central shows a mode message, either the virtual-IP or the
                    	// other variant, instead of the plain primary-up text.
                    	key = isVipEnabledInCentral ? "webclient.settings.central.multinode.vip" : "webclient.settings.central.multinode.vhn";
                    }
                    else {
                    	key = "webclient.settings.central.primaryUp";
                    }
                    msg = NmsUtil.GetString(key);
                    if(protocol.equals("https"))
                    {
                    	// Certificate mismatch is checked only for https and never for evaluation
                    	// users. certificateName is added only when a mismatch is found.
                    	boolean certError=(!LicenseUtil.isEvaluationUserNew() && EEWhitelistHNVUtil.getInstance().isCertMismatch("CENTRAL_PRIMARY"));
                    	temp.put("certError", certError);
                    	if(certError)
                    	{
                    		temp.put("certificateName",EEWhitelistHNVUtil.getInstance().getCertName(serverName, String.valueOf(serverPort)));	
                    	}
                    }
                }
                else
                {
                    temp.put("Status", "DOWN");
                    msg = NmsUtil.GetString("webclient.settings.central.primaryDown");
                }
                p.put("PRIMARY", temp);
            
                // Without a non-blank standby name the STANDBY entry is left out entirely, so
                // callers must handle its absence.
                if(rs.getString("STANDBYNOCSERVERNAME")!=null && !rs.getString("STANDBYNOCSERVERNAME").trim().equals("") )
                {
                    temp = new Properties();
                    serverName = rs.getString("STANDBYNOCSERVERNAME");
                    serverPort = Integer.parseInt(rs.getString("STANDBYNOCSERVERPORT"));
                    temp.put("ServerName", rs.getString("STANDBYNOCSERVERNAME"));
                    temp.put("ServerPort", rs.getString("STANDBYNOCSERVERPORT"));
                    temp.put("Protocol", rs.getString("STANDBYNOCSERVERPROTOCOL"));
                    temp.put("Servertype", "STANDBY");
                    if(SPPRegionalSession.centralStatus && NOCServerCommAPI.getInstance().getNOCServerName().equals(serverName) && NOCServerCommAPI.getInstance().getNOCServerPort() == serverPort)
                    {
                        temp.put("Status", "UP");
                        // The primary's message takes precedence. Example: primary DOWN and
                        // standby UP gives the secondary-up message, while primary UP leaves the
                        // primary's message even if the standby also matches.
                        if(!primaryStatus)
                        {
                        	String key;
                        	if (isMultiNodeEnabledInCentral) {
                            	key = isVipEnabledInCentral ? "webclient.settings.central.multinode.vip" : "webclient.settings.central.multinode.vhn";
                            }
                            else {
                            	key = "webclient.settings.central.secondaryUp";
                            }
                            msg = NmsUtil.GetString(key);
                            // protocol still holds the primary row's value here, because it is not
                            // reassigned for the standby row.
                            if(protocol.equals("https"))
                            {
                            	boolean certError=(!LicenseUtil.isEvaluationUserNew() && EEWhitelistHNVUtil.getInstance().isCertMismatch("CENTRAL_SECONDARY"));
                            	temp.put("certError", certError);
                            	if(certError)
                            	{
                            		temp.put("certificateName",EEWhitelistHNVUtil.getInstance().getCertName(serverName, String.valueOf(serverPort)));	
                            	}
                            }
                        }
                    }
                    else
                    {
                    	// When both rows are DOWN, the secondary-down text replaces the
                    	// primary-down text as the final message.
                    	if(!primaryStatus)
                    	{
                    		msg = NmsUtil.GetString("webclient.settings.central.secondaryDown");
                    	}
                        temp.put("Status", "DOWN");
                    }
                    p.put("STANDBY", temp);
                }
                p.put("msg", msg);
                p.put("isMultiNodeEnabledInCentral", isMultiNodeEnabledInCentral);
                // The extras read CENTRAL_CONNECTION_TYPE from the database rather than from the
                // cached FOS params. Errors here are only printed, so the primary and standby data
                // are still returned without the node fields.
                if(isMultiNodeEnabledInCentral)
                {
                	try {
                		String connectionType= itomFosUtil.getFosParamsValueFromDB("CENTRAL_CONNECTION_TYPE");
                		if(connectionType!=null) {
                		p.put("centralConnectionType", connectionType);
                		if(connectionType.equalsIgnoreCase("VIRTUAL_IP")) {
                			Map<String,String> centralNodeProperties = itomFosUtil.getCentralNodes();
                			p.put("nodeOne", centralNodeProperties.get("CENTRAL_NODE_ONE"));
                			p.put("nodeTwo", centralNodeProperties.get("CENTRAL_NODE_TWO"));
                			// Nodes one and two are always copied, even as null. Nodes three and
                			// four are added only when present and non-empty.
                			if(centralNodeProperties.get("CENTRAL_NODE_THREE")!=null  && !centralNodeProperties.get("CENTRAL_NODE_THREE").equals("") ) {
                    			p.put("nodeThree", centralNodeProperties.get("CENTRAL_NODE_THREE"));
    						}
                			if(centralNodeProperties.get("CENTRAL_NODE_FOUR")!=null  && !centralNodeProperties.get("CENTRAL_NODE_FOUR").equals("") ) {
                    			p.put("nodeFour", centralNodeProperties.get("CENTRAL_NODE_FOUR"));
    						}
                			
                		}
                			
                		}
                	}
                	catch(Exception e) {
                		e.printStackTrace();
                	}
                }
                // Stored last, so a failure at any earlier step leaves the caller with an empty
                // map.
                resultMap.put("CentralDetails", p);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }   
        finally{
            try{
                if(rs != null) {
                    rs.close();
                }
            }
            catch(Exception e){

                }
            }
        return resultMap;
    }

    /**
     * The UPDATE has no WHERE clause, so it rewrites every row of CentralDetails. It binds four
     * parameters, or six when a non-empty standby name is already known to NOCServerCommAPI, in
     * which case the standby name and port are written too.
     */
    private void updateCentralDetailsTable(String primaryServerPort, String primaryProtocol, String primaryServerName, String standbyServerPort, String standbyProtocol, String standbyServerName) throws Exception
    {   
        int idToUpdateCentralDetails = -1;
        PreparedStatementWrapper wrapper = null;
        try
        {
            String query = "UPDATE CentralDetails Set NOCSERVERPROTOCOL=? ,NOCSERVERNAME = ? , NOCSERVERPORT = ? , STANDBYNOCSERVERPROTOCOL= ?" ;
            if(NOCServerCommAPI.getInstance().getStandByNOCServerName()!=null && ! NOCServerCommAPI.getInstance().getStandByNOCServerName().equals( "" ) )
            {
                query +=" , STANDBYNOCSERVERNAME = ? , STANDBYNOCSERVERPORT = ? " ;
            }
            idToUpdateCentralDetails = NmsUtil.relapi.getPreparedStatementID( query );
            wrapper = NmsUtil.relapi.fetchPreparedStatement(idToUpdateCentralDetails);
            PreparedStatement stmtToGetRegionName = wrapper.getPreparedStatement();
            stmtToGetRegionName.setString( 1 , primaryProtocol);
            stmtToGetRegionName.setString( 2 , primaryServerName);
            stmtToGetRegionName.setString( 3 , primaryServerPort);
            // The standby protocol column is bound to primaryProtocol, so both stored endpoints
            // end up with the same protocol and the standbyProtocol argument is never written.
            stmtToGetRegionName.setString( 4 , primaryProtocol);
            // This repeats the condition used to build the query, so the count of bound parameters
            // always matches the count of placeholders.
            if(NOCServerCommAPI.getInstance().getStandByNOCServerName()!=null && ! NOCServerCommAPI.getInstance().getStandByNOCServerName().equals( "" ))
            {
                stmtToGetRegionName.setString( 5 , standbyServerName);
                stmtToGetRegionName.setString( 6 , standbyServerPort);
            }
            stmtToGetRegionName.execute();
        }
        catch (Exception e)
        {
            // Logged, then rethrown so that updateCentralServerDetails reports the failure and
            // clears the halt flag.
            OpManagerLogger.DISTERR.fail("Exception occured during updating central configurations in DB",null);
            throw e;
        }
        finally
        {
            // The pooled statement goes back to relapi on both paths. The wrapper may still be
            // null if getting it failed.
            NmsUtil.relapi.returnPreparedStatement(wrapper);
        }    
    }
    
    /**
     * Only the exact string "http" selects the plain request class; any other protocol value goes
     * over https. The region-stamped check object is passed to checkWebServerConnection, whose
     * Properties come back unchanged. Callers look for an "errMsg" key, and a non-numeric port
     * throws NumberFormatException before any request is made.
     */
    public Properties testConnection(String protocol,String serverName ,String serverPort ,String serverType)
    {
        SPPRegionalCommIfc connObject = null;
        if("http".equals(protocol)){
           connObject= new SPPHttpRequest(serverName,Integer.parseInt( serverPort ));
        }else{
        	connObject = new SPPHttpsRequest(serverName,Integer.parseInt( serverPort ),true);
        }
        Element ale = formConnectionCheckDataObject();
        DataObject dataObj = DataObjectUtil.getDataObject(ale);
        dataObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
        return connObject.checkWebServerConnection(dataObj,serverType);
    }
    
    /**
     * Builds Root(regionID, priority 0), then CheckConnection(regionID, notificationType 357),
     * then Element(notificationType 357). updateCentralServerDetails and testConnection both wrap
     * it with DataObjectUtil. If document creation fails, the printed exception leaves root null
     * or only partly built.
     */
    private Element formConnectionCheckDataObject()
    {
         Element root = null;
         try
         {
             Document doc = XmlParseUtil.createNewDocument();
             root = doc.createElement("Root");
             root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
             root.setAttribute("priority",String.valueOf(0));
             Element rootlet = doc.createElement("CheckConnection");
             rootlet.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());

             doc.appendChild( root );

             Element request = doc.createElement("Element");
             request.setAttribute("notificationType",String.valueOf(357));
             rootlet.setAttribute("notificationType",String.valueOf(357));

             rootlet.appendChild(request);
             root.appendChild(rootlet);
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
         return root;
    }
    /* Checks whether last upgrade is successful or not.*/
	public boolean isLastUpgradeSuccess() 
	{
		boolean status = true;
		// Rows are sorted by descending ID, so the first row is the newest non-QPPM install.
		String query = "Select STATUS from InstalledPatchDetails WHERE BUILD_TYPE !='QPPM' Order by ID desc"; 
		try (
                    PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query);
                    ResultSet rs = ps.executeQuery();) {
			// No row, a database error, or a null STATUS (its equals call throws and is caught)
			// all leave the result at true. Example: newest row ID 5 FAILED, older row ID 4
			// SUCCESS, gives false.
			if(rs.next())
			{
				status =  rs.getString("STATUS").equals("SUCCESS");
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}

		OpManagerLogger.DISTOUT.log("Probe last Upgrade Status :: " + status, 1);
		return status;
	}

	public static void sendMail(String probeName, String probeDisp, long lastUpdateTime, int statusOfProbe, int cLostDays, int pendingDays )
    {
    	OpManagerLogger.DISTOUT.log("Sending mail for "+probeName, 3);
    	// No mail settings means no mail: the whole send is skipped when these properties are
    	// empty.
    	Properties p = OpManagerUtil.getInstance().getActiveMailProps();
    	LocalDateTime probeLastContactDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastUpdateTime), 
			    ZoneId.systemDefault());
    	// The last-contact day is formatted in the JVM's default zone. Example: epoch millis at
    	// 23:30 UTC can show as the next calendar day east of UTC.
    	String formattedDate = probeLastContactDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    	if(!p.isEmpty())
    	{
    		try
    		{
    			Properties customerDetails;
            	// The MSP edition looks up the customer through the probe's customer ID. A null ID
            	// throws on longValue, which is caught below, so no mail is sent.
            	if(NmsUtil.isMSPEdition)
	          	{
	          		Long customerId = OpmeeHandler.getInstance().getCustomerIDVsProbeName(probeName);
	          		customerDetails = CustomerHandler.getInstance().getCustomerInfo(customerId.longValue());
	          	}
	          	else
	          	{
	          		customerDetails = CustomerHandler.getInstance().getCustomerInfo(probeName);
	          	}
	          	// ContactEmail is split on commas, with no trimming, into the recipient array.
	          	String[] toMail = ((String)customerDetails.get("ContactEmail")).split(",");
	          	String contactPerson = (String)customerDetails.get("ContactPerson");
	          	// On central, every communication-lost level (any status other than 0 or 1) goes
	          	// to the administrator address from the mail settings instead of the customer
	          	// contact.
	          	if(NmsUtil.isCentral && statusOfProbe != 1 && statusOfProbe != 0)
	          	{
	          		String toEmailID = p.getProperty("emailid");
	          		toMail = toEmailID.split(",");
	          		contactPerson = NmsUtil.GetString("webclient.usermanagement.role.administrator");
	          	}
	          	String mailSubject ;
	          	String mailMessage;
	          	switch(statusOfProbe)
	          	{
	          		case 1 :        	                	
	          			mailSubject = MessageFormat.format( NmsUtil.GetString("webclient.enterprise.probeDown"), probeDisp);     
	          			// The down mail embeds the full Date of the last update, while the
	          			// lost-contact templates use the day-only formattedDate.
	          			mailMessage = MessageFormat.format( NmsUtil.GetString("webclient.enterprise.commlostmail"), contactPerson, probeDisp,new Date(lastUpdateTime));  
	          			break;
	          		case 0 :  	                			
	          			mailSubject = MessageFormat.format( NmsUtil.GetString("webclient.enterprise.probeUp"), probeDisp);     
	          			mailMessage = MessageFormat.format( NmsUtil.GetString("webclient.enterprise.commupmail"), contactPerson, probeDisp); 
	          			break;
	          		case 3 :
	          			// Only on a probe: an upgrade blocked at precheck while central is already
	          			// newer takes priority over a failed last upgrade. Both variants break out
	          			// early with the probe footer, and each calls getCentralBuildNumber, which
	          			// makes another request to central.
	          			if(NmsUtil.isProbe) 
				        {
				        	if(isBlockedAtPreCheckWithCentralUpgraded())
				        	{
				        		OpManagerLogger.DISTOUT.log("About to send attention mail for upgrade blocked at precheck for probe "+probeName, 3);
				        		mailSubject = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday.upgrade.blocked"), probeDisp);     
				        		mailMessage = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.message.TroubleDay.upgrade.blocked"), contactPerson, getCentralBuildNumber(),probeDisp, formattedDate, new File(FileConstants.LOGS_DIR).getCanonicalPath(), pendingDays); 
								mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp); 
								break;
				        	}
					        else if(!new DistributedProbeUtil().isLastUpgradeSuccess())
				        	{
								OpManagerLogger.DISTOUT.log("About to send attention mail for upgrade failed for probe "+probeName, 3);
					        	mailSubject = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday.upgrade.failed"), probeDisp);     
					        	mailMessage = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.message.TroubleDay.upgrade.failed"), contactPerson, getCentralBuildNumber(),probeDisp, formattedDate, new File(FileConstants.LOGS_DIR).getCanonicalPath(), pendingDays); 
								mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp); 
					        	break;
				        	}
				        }
	          			// Reached on central, or on a probe with neither upgrade problem. The
	          			// footer text depends on whether this server is central.
	          			mailSubject = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday"), probeDisp);
	          			mailMessage = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.message.firstday"), contactPerson,probeDisp, formattedDate);
	          			if(NmsUtil.isCentral)
	          			{
	          				mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.central"), probeDisp); 
	          			}
	          			else
	          			{
	          				mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp); 
	          			}
	          			break;
	          		case 5 :
	          			// Same priority as case 3. The blocked and failed variants reuse the
	          			// first-day subject keys with the trouble-day message keys.
	          			if(NmsUtil.isProbe) 
				        {
				        	if(isBlockedAtPreCheckWithCentralUpgraded())
				        	{
				        		OpManagerLogger.DISTOUT.log("About to send trouble mail for upgrade blocked at precheck for probe "+probeName, 3);
				        		mailSubject = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday.upgrade.blocked"), probeDisp);     
				        		mailMessage = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.message.TroubleDay.upgrade.blocked"), contactPerson, getCentralBuildNumber(),probeDisp, formattedDate, new File(FileConstants.LOGS_DIR).getCanonicalPath(), pendingDays); 
								mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp); 
					        	break;
				        	}
					        else if(!new DistributedProbeUtil().isLastUpgradeSuccess())
				        	{
								OpManagerLogger.DISTOUT.log("About to send trouble mail for upgrade failed for probe "+probeName, 3);
					        	mailSubject = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday.upgrade.failed"), probeDisp);     
					        	mailMessage = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.message.TroubleDay.upgrade.failed"), contactPerson, getCentralBuildNumber(),probeDisp, formattedDate, new File(FileConstants.LOGS_DIR).getCanonicalPath(), pendingDays); 			
								mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp); 
					        	break;
				        	}
				        }
	          			mailSubject = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.subject.firstday"), probeDisp);
	          			// pendingDays fills a template argument that the first-day message does
	          			// not take.
	          			mailMessage = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.message.TroubleDay"), contactPerson,probeDisp, formattedDate, pendingDays);
	          			if(NmsUtil.isCentral)
	          			{
	          				mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.central"), probeDisp); 
	          			}
	          			else
	          			{
	          				mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp); 
	          			}
	          			break;
	          		default :
			        	// Covers status 7 and any value other than 0, 1, 3 and 5. The final-day
			        	// templates take the central build number before the date and do not use
			        	// pendingDays.
			        	if(NmsUtil.isProbe) 
			        	{
			        		if(isBlockedAtPreCheckWithCentralUpgraded())
				        	{
				        		OpManagerLogger.DISTOUT.log("About to send critical mail for upgrade blocked at precheck for probe "+probeName, 3);
				        		mailSubject = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.subject.finalday.upgrade.blocked"), probeDisp);     
				        		mailMessage = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.message.finalday.upgrade.blocked"), contactPerson,probeDisp, getCentralBuildNumber(), formattedDate, new File(FileConstants.LOGS_DIR).getCanonicalPath()); 
								mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp); 
					        	break;
				        	}
					        else if(!new DistributedProbeUtil().isLastUpgradeSuccess())
				        	{
								OpManagerLogger.DISTOUT.log("About to send critical mail for upgrade failed for probe "+probeName, 3);
					        	mailSubject = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.subject.finalday.upgrade.failed"), probeDisp);     
					        	mailMessage = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.message.finalday.upgrade.failed"), contactPerson,probeDisp, getCentralBuildNumber(), formattedDate, new File(FileConstants.LOGS_DIR).getCanonicalPath()); 
								mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp); 
					        	break;
				        	}
			        	}
		          		mailSubject = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.subject.finalday"), probeDisp);
	          			mailMessage = MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.message.finalday"), contactPerson,probeDisp);
	          			if(NmsUtil.isCentral)
	          			{
	          				mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.central"), probeDisp); 
	          			}
	          			else
	          			{
	          				mailMessage += MessageFormat.format( NmsUtil.GetString("opmee.communicationlost.mail.automatedmail.message.probe"), probeDisp); 
	          			}
	          			break;
	          	}
	          	
	            // One send per call. Failures land in the catch below and are only printed, with
	            // no retry.
	            OpManagerUtil.getInstance().sendMail(mailMessage,null, null, null, mailSubject, toMail , p.getProperty("fromemailid") ,null);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
       
    }
    	
	public HashMap getProxyDetails() throws Exception
    {
    	// Both values may be null. Callers must handle a map whose host and port are null.
    	HashMap toRet = new HashMap<String, String>();
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        // The http pair is used only when both its values are set. Example: http.proxyHost set
        // without http.proxyPort switches entirely to the https pair rather than mixing the two.
        if(host==null || port==null){
        	host=System.getProperty("https.proxyHost");
        	port=System.getProperty("https.proxyPort");	
        }
        toRet.put("host", host);
        toRet.put("port", port);
        return toRet;
    }
    
    public boolean checkConnection() throws Exception
    {
        // Checks the endpoint NOCServerCommAPI is using now. Unlike the three-argument overload,
        // this one lets exceptions reach the caller.
        return checkConnectionDiagnose(NOCServerCommAPI.getInstance().getNOCProtocol(), NOCServerCommAPI.getInstance().getNOCServerName(), "" + NOCServerCommAPI.getInstance().getNOCServerPort());
    }
    public boolean checkConnection(String protocol,String hostName,String port)
    {
        boolean connStatus = false;
        try
        {
        	// Any exception, whether unreachable host, timeout or redirect, is logged and becomes
        	// false, which updateCentralServerDetails treats as unreachable.
        	connStatus = checkConnectionDiagnose(protocol,hostName,port);
        }
        catch(Exception ex)
        {
            OpManagerLogger.DISTERR.fail("Exception occured when checking connection for "+protocol+"://"+hostName+":"+port, ex);
        }
        return connStatus;

    }
    public boolean checkConnectionDiagnose(String protocol,String hostName,String port) throws Exception{
    	// Returns true only if some line of the servlet's response contains "Successfully". Only
    	// the exact value "https" takes the TLS path; every other protocol is sent as plain http.
    	String normalUrlStr = protocol + "://" + hostName +":"+port+ "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
    	boolean toRet = false;
    	HttpURLConnection conn = null;
    	HttpsURLConnection httpsconn = null;
    	InputStream content = null;
		if(protocol.equals("https"))
    	{
			//auto install certificates
			
			try
			{
				// A first connection to the bare host and port lets OPMCertificateManager import
				// the server's certificate before the real request. Failures here are printed and
				// ignored, so the verified request below still runs.
				httpsconn = (HttpsURLConnection) new URL(protocol + "://" +hostName+":"+port).openConnection(EEProxyServerUtil.getInstance().getProxy());
	  		  	EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(httpsconn);
				//trust the received certificate
				OPMCertificateManager.getInstance().trustCertificateFromURLConnection(httpsconn, true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// The servlet URL gets its handler from DefaultURLStreamHandlerFactory and hostname
			// verification from EEFrameworkUtil.setHNV. Any connect, TLS or HTTP error from
			// getInputStream propagates to the caller.
			httpsconn = (HttpsURLConnection) new URL(null, normalUrlStr,new DefaultURLStreamHandlerFactory().createURLStreamHandler("https")).openConnection(EEProxyServerUtil.getInstance().getProxy());
			// hostname verification for the central server
			EEFrameworkUtil.setHNV(httpsconn,true);
    		httpsconn.setConnectTimeout(OpmCommonUtil.getConnectTimeout());
    		httpsconn.setReadTimeout(OpmCommonUtil.getReadTimeout());
    		EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(httpsconn);	 
    		content = httpsconn.getInputStream();
    		
    	}
    	else
    	{
    		conn = (HttpURLConnection)new URL(null, normalUrlStr,new DefaultURLStreamHandlerFactory().createURLStreamHandler("http")).openConnection(EEProxyServerUtil.getInstance().getProxy());

    		conn.setConnectTimeout(OpmCommonUtil.getConnectTimeout());
    		conn.setReadTimeout(OpmCommonUtil.getReadTimeout());
    		EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(conn);	 
    		// getResponseCode sends the request. A 302 redirect counts as a failed connection, and
    		// a status of 400 or above makes getInputStream throw.
    		if(conn.getResponseCode()==302)
    		{
    			throw new ConnectException();
    		}
    		
    		content = conn.getInputStream();
    		
    	}
        BufferedReader in = new BufferedReader(new InputStreamReader(content ));
        String line = null;
        // The whole body is read, not just up to the first match, and a single matching line is
        // enough for true.
        while((line = in.readLine()) != null){
        if (line.indexOf("Successfully") != -1) 
          {
            toRet = true;
          }
        }
        // Stream and connection cleanup runs only after reading completes, and every close error
        // is ignored.
        try{
                 if(content != null) {
                     content.close();
                 }
                 if(in != null) {
                     in.close();
                 }
                 if(httpsconn != null) {
                     httpsconn.disconnect();
                 }
                 if(conn != null) {
                     conn.disconnect();
                 }
             }catch(Exception e){}
        return toRet;
    }
    public Properties checkDataTransfer()
    {
        // Always labels the test "Primary", even when the current endpoint is the standby.
        return testConnection(NOCServerCommAPI.getInstance().getNOCProtocol(), NOCServerCommAPI.getInstance().getNOCServerName(), "" + NOCServerCommAPI.getInstance().getNOCServerPort(), "Primary" );        
    }
    
    /**Function to get Central Build Number.**/
    public static String getCentralBuildNumber()
    {
    	// The current endpoint is used, so the answer comes from whichever central server the
    	// probe is connected to now.
    	String nocServer = NOCServerCommAPI.getInstance().getNOCServerName();
		String protocol = NOCServerCommAPI.getInstance().getNOCProtocol();
		int nocPort = NOCServerCommAPI.getInstance().getNOCServerPort();
		URL url = null;
		ITOMObjectInputStream ois = null;
		String centralBuildNumber = "";
		HttpURLConnection urlc = null;
		try 
		{
			OpManagerLogger.DISTOUT.log("DistributedProbeUtil.getCentralBuildNumber() :: nocServer :: "+nocServer+" protocol :: "+protocol+" nocPort :: "+nocPort, 3);
			// Only the exact value "http" uses plain http. Everything else uses https with
			// hostname verification enabled.
			if (protocol.equals("http")) 
			{
				url = new URL("http", nocServer, nocPort, "/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet");
				urlc = (HttpURLConnection)url.openConnection(EEProxyServerUtil.getInstance().getProxy());
			}
			else
			{
				url = new URL("https", nocServer, nocPort, "/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet");
				urlc = (HttpsURLConnection)url.openConnection(EEProxyServerUtil.getInstance().getProxy());
				EEFrameworkUtil.setHNV((HttpsURLConnection)urlc,true);
			}
			urlc.setReadTimeout(OpmCommonUtil.getReadTimeout());
			urlc.setConnectTimeout(OpmCommonUtil.getConnectTimeout());
			// POST is set but no body is written. Calling getInputStream sends the request and
			// reads the serialized Properties reply.
			urlc.setRequestMethod("POST");
			EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(urlc);
			ois = new ITOMObjectInputStream(urlc.getInputStream());
			ois.setClassName("java.util.Properties");
			Properties patchProps = (Properties) ois.readObject();
			OpManagerLogger.DISTOUT.log("DistributedProbeUtil.getCentralBuildNumber() :: patchProps :: "+patchProps, 3);
			// Returns "" when any step fails, and null when the reply has no buildNumber key.
			// isBlockedAtPreCheckWithCentralUpgraded treats both as build 0.
			centralBuildNumber = patchProps.getProperty("buildNumber");
			OpManagerLogger.DISTOUT.log("DistributedProbeUtil.getCentralBuildNumber() :: centralBuildNumber :: "+centralBuildNumber, 3);
		}
		catch(Exception ex)
		{
			OpManagerLogger.DISTERR.fail("DistributedProbeUtil.getCentralBuildNumber() :: Exception occured when checking central build number ", ex);
		}
		finally
		{
			try 
			{
				// The stream close and the disconnect are wrapped separately so a failure in one
				// does not skip the other.
				if(ois != null)
				{
					ois.close();
				}
			} 
			catch (Exception ex) 
			{
				OpManagerLogger.DISTERR.fail("DistributedProbeUtil.getCentralBuildNumber() :: Exception occured when closing ITOMObjectInputStream ", ex);
			}
			try 
			{
				if(urlc != null)
				{
					urlc.disconnect();
				}
			} 
			catch (Exception ex) 
			{
				OpManagerLogger.DISTERR.fail("DistributedProbeUtil.getCentralBuildNumber() :: Exception occured when closing HttpURLConnection ", ex);
			}
		}
		return centralBuildNumber;
    }
    
    /**Function to check upgrade is blocked by Precheck.**/
    public static boolean isBlockedAtPreCheck()
    {
    	boolean status = false;
    	// The file name is appended directly to FileConstants.PATCH_DIR.
    	File upgradePreCheckBlockedFile = new File(FileConstants.PATCH_DIR+"UpgradePreCheckBlocked.properties");
    	if(upgradePreCheckBlockedFile.exists())
    	{
    		OpManagerLogger.DISTOUT.log("DistributedProbeUtil.isBlockedAtPreCheck() :: File "+upgradePreCheckBlockedFile.getAbsolutePath()+" exists",1);
    		Properties upgradePreCheckBlockedProps = new Properties();
    		try(FileReader fileReader = new FileReader(upgradePreCheckBlockedFile);)
    		{
    			upgradePreCheckBlockedProps.load(fileReader);
    			OpManagerLogger.DISTOUT.log("DistributedProbeUtil.isBlockedAtPreCheck() :: upgradePreCheckBlockedProps :: "+upgradePreCheckBlockedProps, 1);
    			// Only the presence of the PPM_BUILD_NUMBER key matters; any value, even an empty
    			// one, counts as blocked. A missing file or a read error leaves the result false.
    			if(upgradePreCheckBlockedProps.getProperty("PPM_BUILD_NUMBER") != null)
    			{
    				status = true;
    			}
    		}
    		catch(Exception ex)
    		{
    			OpManagerLogger.DISTERR.fail("DistributedProbeUtil.isBlockedAtPreCheck() :: Exception while verifying UpgradePreCheckBlocked.properties",ex);
    		}
    	}
    	OpManagerLogger.DISTOUT.log("DistributedProbeUtil.isBlockedAtPreCheck() :: status to be returned :: "+status, 1);
    	return status;
    }
    
    /**Function to check upgrading is blocked by Precheck and has the Central upgraded with latest build.**/
    public static boolean isBlockedAtPreCheckWithCentralUpgraded()
    {
    	boolean status = false;
    	try
    	{
    		if(isBlockedAtPreCheck())
    		{
    			OpManagerLogger.DISTOUT.log("isBlockedAtPreCheck is set. Going to validate Build Number", 3);
    			String centralBuildNumberStr = getCentralBuildNumber();
    			int centralBuildNumber = 0;
    			// A missing or empty central build number counts as 0, so it can never exceed the
    			// probe's build and the result stays false.
    			if(centralBuildNumberStr != null && !centralBuildNumberStr.isEmpty())
    			{
    				centralBuildNumber = Integer.parseInt(centralBuildNumberStr.trim());
    			}
    			// A non-numeric probe or central build string throws NumberFormatException, which
    			// the catch block below logs, and the result stays false.
    			int probeBuildNumber = Integer.parseInt(NmsWrapperUtil.getBuildNumber().trim());
    			OpManagerLogger.DISTOUT.log("probeBuildNumber :: "+probeBuildNumber+" centralBuildNumber :: "+centralBuildNumber, 3);
    			// Strictly greater only. Example: central "7200" against probe "7100" returns
    			// true, while equal builds return false.
    			if(centralBuildNumber > probeBuildNumber)
    			{
    				OpManagerLogger.DISTERR.fail("Central build number is greater than Probe build number and previously an upgrade has been blocked at precheck. ", null);
    				// A side effect on shared session state: the flag is set to true here and
    				// never reset by this class.
    				SPPRegionalSession.isUpgradeFailed = true;
    				status =  true;
    			}
    		}
    	}
    	catch(Exception ex)
    	{
    		OpManagerLogger.DISTERR.fail("Exception while trying to process upgrade blocked at precheck."+ex, null);
    	}
    	OpManagerLogger.DISTOUT.log("DistributedProbeUtil.isBlockedAtPreCheckWithCentralUpgraded() :: status to be returned :: "+status, 1);
    	return status;
    }
    	

}
