/*
 * Registers, updates and removes remote probe servers ("Region" topology objects) on a central
 * server, and keeps their customer records, failover address rows, pollers, proxy settings and
 * trusted certificates in step. Registration in addRegionalServer branches on the warm-start flag
 * and on whether a topology object already exists: it either refreshes the existing object or
 * builds a new one with a generated start ID, and then adds customer mapping, failover rows and a
 * status poller. Removal starts in deleteAllEntryInRegionalServer and deleteRegionalServer, which
 * read the probe's IDs first and then clear dependent data before the topology object goes. NAT
 * and proxy changes arrive through updateProbeNATSettings, which rewrites FailOverDetails per
 * server mode and then pushes the display-name change to the probe. The instance is a lazily
 * created singleton whose constructor registers the shared prepared statements that the lookup,
 * delete and update methods fetch by ID.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.framework.hnv.HNVDBUtil;
import com.adventnet.me.itom.framework.startupmigration.StartUpMigrationStatusHandler;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.globalsearch.SearchManager;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.dataarchiver.historic.DumpHistoricDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.store.UserStorageAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opmeenfa.service.CentralProbeDetailsHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.security.authorization.Coding;
import com.manageengine.opmanager.fault.alarmsuppression.SuppressAlarmDBUtil;
import com.manageengine.opmanager.server.performance.assistant.PADataCollectionAudit;
import com.manageengine.opmanager.server.util.OpManagerFailoverUtil;
import com.manageengine.server.pns.PNSProvider;
import com.me.itom.remotecollector.server.fw.RCDBUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EESelfMonitoringUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.topo.server.noc.ITOMRegionalServerTesterExt;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeCacheHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Singleton service for probe lifecycle; the mutating entry points are synchronized on the one
 * instance, so registrations and NAT updates run one at a time.
 */
public class RegionalServerHandler {

    /**
     * Topology API cached lazily by updateRegionalServer, doAndNotifyMOChange and
     * getRegionalServerInfo, each of which fills it through getAPI on first use.
     */
    TopoAPI tapi = null;
    /**
     * Set once by getInstance; the static prepared-statement IDs below are valid only after this
     * instance has been constructed.
     */
    static RegionalServerHandler singletonInstance = null;
    /**
     * IDs of statements registered with NmsUtil.relapi in the constructor; callers fetch a wrapper
     * by ID and must hand it back with returnPreparedStatement in a finally block.
     */
    private static int prepareStmtForGetProbeURLByCustomer;
    private static int prepareStmtForGetProbeURL;
    private static int prepareStmtToDeleteProbe;
    private static int prepareStmtToUpdateFailoverTable;
    private static int prepareStmtToUpdateCustomerInfo;
    String ownerName = "NULL";
    /**
     * Private so that getInstance is the only way in; it registers every shared prepared statement
     * before any method can fetch one by ID.
     */
    private RegionalServerHandler() {
        // The scalar subquery picks the probe ID of the Region object for a site, so
        // FailOverDetails rows are found by customer rather than by probe.
        String getProbeURLByCustomer = "select  * from FailOverDetails " +
                " where id=(select probeid from managedobject where type='Region' and siteid=?)";
        prepareStmtForGetProbeURLByCustomer = NmsUtil.relapi.getPreparedStatementID(getProbeURLByCustomer);
        // Ordering by SERVERMODE makes the row order stable for callers that read several modes.
        String sqlStringForGetProbeURL = new String("select  * from FailOverDetails where ID=? order by SERVERMODE");
        prepareStmtForGetProbeURL=NmsUtil.relapi.getPreparedStatementID(sqlStringForGetProbeURL);
        // Both delete and update statements resolve the FailOverDetails ID from the probe's NAME,
        // so callers pass the probe name rather than its numeric ID.
        String query="delete from FailOverDetails where ID=(select MOID from ManagedObject where NAME=?)";
        prepareStmtToDeleteProbe=NmsUtil.relapi.getPreparedStatementID(query);
        query = "Update FailOverDetails set HOSTNAME=?,PROTOCOL =?,PORTNUMBER = ? where SERVERMODE = ? and ID=(SELECT MOID FROM ManagedObject WHERE NAME=?)";
        prepareStmtToUpdateFailoverTable=NmsUtil.relapi.getPreparedStatementID(query);
        query = "Update CustomerInfo set CONTACTPERSON=?,CONTACTEMAIL=? where CUSTOMERID =(SELECT SITEID FROM ManagedObject WHERE NAME=?)";
        prepareStmtToUpdateCustomerInfo=NmsUtil.relapi.getPreparedStatementID(query);
        // Only a server in role 1 fetches the certificates of every registered probe at startup;
        // the work runs on a background thread, so construction does not wait on the network.
        if(NmsUtil.getServerRole()==1)
        {
            downloadSSLCertificate();
        }
    }

    /**
     * Lazy creation under the class lock keeps the constructor, and its statement registration,
     * from running twice.
     */
    public static synchronized RegionalServerHandler getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new RegionalServerHandler();
        }
        return singletonInstance;
    }
    /**
     * Expects warmStart, regionID and regionTime keys: each is removed and toString is called on
     * it, so a missing key throws NullPointerException. The four outcomes are: refresh an existing
     * object (warm start, or the RegisteredInCentralNotInProbe flag), return null for a cold start
     * of a known probe, throw for a warm start of an unknown probe, or register a new probe.
     */
    public synchronized Properties addRegionalServer(Properties rsProp) throws Exception {
        boolean isMSPEdition = NmsUtil.isMSPCentral;
        String warmStart = rsProp.remove("warmStart").toString();
        String name = rsProp.remove("regionID").toString();
        String regionTime = rsProp.remove("regionTime").toString();
        // A missing serverMode means the probe is registered as PRIMARY; the value only reaches
        // addProbeDetails on the new-probe path.
        String serverMode = "PRIMARY";
        if(rsProp.get("serverMode") != null) {
            serverMode = rsProp.remove("serverMode").toString();
        }

        TopoAPI api = (TopoAPI) getAPI("TopoAPI");
        ManagedObject regionMO = api.getByName(name);
        String registeredInCentralNotInProbe = rsProp.getProperty("RegisteredInCentralNotInProbe");
        // Refresh path. It is taken when a known probe restarts warm, or whenever the caller sets
        // RegisteredInCentralNotInProbe to "true".
        if ((warmStart.equals("true") && regionMO != null) || (registeredInCentralNotInProbe != null && registeredInCentralNotInProbe.equals("true"))) {
            RegionalServerInfo regionalObj = (RegionalServerInfo) regionMO;
            // NAT keys survive only when the registered-in-central flag is set and warmStart is
            // not "false"; in every other refresh they are dropped, so a plain warm restart cannot
            // overwrite NAT values held centrally.
            String isInstall = registeredInCentralNotInProbe != null && registeredInCentralNotInProbe.equals("true") ? "true":"false";
            if (!isInstall.equals("true") || warmStart.equals("false")) {
                rsProp.remove("natName");
                rsProp.remove("natPort");
                rsProp.remove("natProtocol");
            }
            // In the central multi-tenant edition a probe that reconnects is switched back to
            // managed before its properties are compared.
            if(isMSPEdition && !regionMO.getManaged()) {
                ((RegionalServerInfo) regionMO).setManaged(true);
            }
            // The copy is stripped by removeUnwantedData while rsProp keeps CustomerID and
            // CustomerName, which the customer lookup below still needs.
            Properties rsProptoBeUpdated = (Properties)rsProp.clone();
            removeUnwantedData(rsProptoBeUpdated);
            // The object is written back only when a tracked key differs; for example, a new
            // ipAddress triggers updateObject, while a new build value alone does not, since
            // removeUnwantedData drops it and the comparison ignores it.
            if(propComparisonForUpdate(rsProptoBeUpdated,regionMO.getProperties())) {
                regionalObj.setProperties(rsProptoBeUpdated);
                api.updateObject(regionalObj, true, false);
            }

            Properties returnProps = null;
            // CustomerID takes precedence over CustomerName when both are sent; a non-numeric
            // CustomerID throws NumberFormatException out of this method.
            if(rsProp.getProperty("CustomerID") != null) {
                long customerID = Long.parseLong(rsProp.getProperty("CustomerID"));
                returnProps = CustomerHandler.getInstance().getCustomerInfo(customerID);
            } else {
                returnProps = CustomerHandler.getInstance().getCustomerInfo(rsProp.getProperty("CustomerName"));
            }

            // A failed customer lookup is logged, and the probe still gets its region and failover
            // data back with no customer fields.
            if(returnProps == null){
                returnProps = new Properties();
                OpManagerLogger.DISTERR.log("Error : unable to get customer details of probe : "+name, 3);    //NO I18N
            }
            // Region properties are copied after the customer info, so on a shared key the region
            // value wins.
            returnProps.putAll(regionalObj.getProperties());
            // The probe name is passed on this path so that, in multi-node failover mode, the
            // server contact details are also pushed to this probe.
            addFailoverDetails(returnProps,name);

            ITOMRegionalServerTesterExt.getInstance().removeRegion(regionalObj.getName());

            return returnProps;
        } else if (warmStart.equals("false") && regionMO != null) {
            return null;
        } else if (warmStart.equals("true") && regionMO == null) {
            throw new Exception(NmsUtil.GetString("This DMS may not be a registered one with the Central Server or would have been deleted from the Central Server.\nPlease reinitialize and start the DMS."));
        }

        // New-probe path. regionTime is put back only so that getTimeDiff can remove it again, so
        // it does not stay in the stored properties.
        rsProp.setProperty("name", name);
        rsProp.setProperty("regionTime", regionTime);
        String timeDiff = getTimeDiff(rsProp);
        rsProp.setProperty("timeDiff", timeDiff);

        // Both checks run before anything is written; if either fails, the exception leaves no
        // customer, object or failover row behind.
        if(!CustomerHandler.getInstance().isValidCustomer(rsProp.getProperty("CustomerName"))) {
            throw new Exception(NmsUtil.GetString("Unable to register with Central Server. Registered DMS ID is found in the Central Server with the given CustomerName. Please change the CustomerName in NOCServerDetails.xml"));
        }
        if(!CustomerHandler.getInstance().isValidRegion(name)) {
            throw new Exception(NmsUtil.GetString("Unable to register with Central Server. Registered DMS ID/CustomerName is found in the Central Server with the given DMS ID. Please change the DMS ID in NOCServerDetails.xml"));
        }
        Properties customerInfo = null;
        long customerID = -1;
        // The central multi-tenant edition expects an existing CustomerID in the request; other
        // editions create or reuse the customer by name, and remove the customer keys from rsProp
        // so they never reach the region properties.
        if(isMSPEdition) {
            customerID = Long.parseLong(rsProp.getProperty("CustomerID"));
            customerInfo = CustomerHandler.getInstance().getCustomerInfo(customerID);
        } else {
            // CustomerName must be non-empty here, because addCustomerInfo returns null for a null
            // or empty name and the next line reads from its result.
            customerInfo = addCustomerInfo((String) rsProp.remove("CustomerName"), (String) rsProp.remove("Organisation"), (String) rsProp.remove("ContactPerson"), (String) rsProp.remove("ContactEmail"), name);
            customerID = Long.parseLong((String)customerInfo.get("CustomerID"));
        }

        // A start ID sent by the probe is discarded; the central server generates the next one,
        // and the same value becomes the MO ID, probe ID and start ID.
        rsProp.remove("startID");
        long startID = getStartID();

        RegionalServerInfo regionalInfoObj = new RegionalServerInfo();
        regionalInfoObj.setMoID(startID);
        regionalInfoObj.setProbeID(startID);
        regionalInfoObj.setStartID(startID);
        regionalInfoObj.setSiteID(customerID);
        regionalInfoObj.setName(name);
        regionalInfoObj.setType("Region");
        Properties rsProptoBeUpdated = (Properties)rsProp.clone();
        //remove unnecessary data
        removeUnwantedData(rsProptoBeUpdated);
        regionalInfoObj.setProperties(rsProptoBeUpdated);
        regionalInfoObj.setWebNMS(name);
        regionalInfoObj.setPollInterval(NmsWrapperUtil.getProbeStatusUpdateInterval());
        regionalInfoObj.setTester("usertest");
        regionalInfoObj.setUClass("com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester");

        //to enable immediate health check after the user adds new probe.
        regionalInfoObj.setLastUpdateTime(System.currentTimeMillis() - 2 * NmsWrapperUtil.getProbeStatusUpdateInterval() * 1000);
        regionalInfoObj.setStatusPollEnabled(false);


        // Here the new probe is left unmanaged and marked as awaiting a response, and connected
        // sessions are told its state is "notInstalled".
        if(NmsUtil.isMSPCentral){
            regionalInfoObj.setManaged(false);
            NmsUtil.setProbeWaitingResponse(name,true);
            String msg = "notInstalled";
            updateProbeState(customerID, name, msg);
        }
        regionalInfoObj.setStatus(4);
        // The topology object must exist before the customer map and failover rows that refer to
        // its start ID are added below.
        api.addObject(regionalInfoObj);

        //CustomerToRegionalServerMap entry added
        addCustomerToRegionalServerMap(startID, customerID);

        OpManagerLogger.DISTOUT.log("Added a new DMS with name : " + name, 1);
        //To add the new REGION in the failoverdetails table
        addProbeDetails(regionalInfoObj,serverMode);
        // Customer fields and failover contact details are merged into the returned properties;
        // addFailoverDetails gets null, so no multi-node details are pushed to the probe at this
        // point.
        Properties info = regionalInfoObj.getProperties();
        info.putAll(customerInfo);
        addFailoverDetails(info,null);

        Map operationsMap = OpManagerServerUtil.auditOperations;

        // Only in the central multi-tenant edition are the name-to-ID cache, the proxy rows and an
        // auth key set up; rsProp still holds the proxy keys, since removeUnwantedData does not
        // touch them.
        if(isMSPEdition){
            OpmeeCacheHandler nameToIdMap = new OpmeeCacheHandler();
            nameToIdMap.put(startID, name);
            updateProxyDetailsInDB(name, rsProp);
            ProbeAuthenticationHandler.getInstance().generateProbeAuthKey(name, false);
        }
        // A failure while hiding the install message or writing the audit entry is printed and
        // does not undo or stop the registration.
        try {
            MessageProvider msgProvider = MessageProvider.getInstance();
            msgProvider.hideMessageForAction("CENTRAL_PROBEINSTALL");
            AuditUtil.getInstance().doAudit("opm.audit.probe.add",MessageFormat.format(NmsUtil.GetString("opm.audit.probe.primary.add"),name),3,"-1");
        } catch(Exception e) {
            e.printStackTrace();
        }

        // isFreshInstallation goes only into the returned properties, after the object was stored,
        // so it is not kept among the region's stored properties.
        info.setProperty("isFreshInstallation","true");
        OpmeeHandler.getInstance().reInitializeCache();
        SPPRegionalCommBE.getCommBEInstance().preRegisterProbeQueue(name);
        CentralProbeDetailsHandler.getInstance().initProbeDetailsList();

        return info;
    }

    /**
     * Wraps the customer ID, probe name and status in a JSON object under the key
     * updateProbeStateInstantlyJS and sends it to every connected push session; any failure is
     * printed and swallowed.
     */
    public void updateProbeState(long customerID,String probeName,String message){
        try{
            Properties prop = new Properties();
            prop.put("CustomerID",""+customerID);
            prop.put("ProbeName",probeName);
            prop.put("probeStatus",message);
            JSONObject dataObj =  APIUtil.getInstance().propertiesToJSONObject(prop);
            JSONObject notifObj = new JSONObject();
            notifObj.put("updateProbeStateInstantlyJS",dataObj);
            PNSProvider.sendToAllConnectedSessions(notifObj.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Fills info with the failover contact details that match the active failover mode. In
     * multi-node mode nothing is added to info, and details are sent to the probe only when a
     * probe name is given.
     */
    private void addFailoverDetails(Properties info,String probeName)
    {
        Properties p = new Properties();
        ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
        if (itomFosUtil.isMickeyMultiNodeFosEnabled()) {
            OpManagerLogger.DISTOUT.log("addFailoverDetails() : : probeName : "+probeName, 1);
            if(probeName != null && !probeName.isEmpty()) {
                Properties serverDetails = itomFosUtil.getPrimaryAndSecondaryPointOfContact();
                serverDetails.setProperty("ProbeName",probeName);
                OpManagerFailoverUtil.getInstance().sendMultiNodeServerDetailsToProbes(serverDetails);
            }
        } else if (itomFosUtil.isMickeyFosEnabled()) {
            // Both entries share the one connector port from the failover configuration; only the
            // host names differ.
            String PortNumber = itomFosUtil.getFosConfProps().getProperty("http.poll.connectorport");
            Properties primaryServer = new Properties();
            Properties secondaryServer = new Properties();
            primaryServer.setProperty("Host", itomFosUtil.getPrimaryHostName());
            primaryServer.setProperty("Port", PortNumber);
            secondaryServer.setProperty("Host", itomFosUtil.getSecondaryHostName());
            secondaryServer.setProperty("Port", PortNumber);
            // Each entry is a nested Properties holding Host and Port, stored under the keys
            // "Primary Server" and "Secondary Server".
            p.put("Primary Server", primaryServer);
            p.put("Secondary Server", secondaryServer);
        } else {
            p = FailOverUtil.getFailoverDetails();
        }
        info.putAll(p);
    }

    /**
     * Persists a new probe's address row, managed-object ID row, status poller and whitelist entry
     * on a separate thread, so registration does not wait for them. The steps run in order, and a
     * failed managed-object insert ends the thread before the poller is added.
     */
    private void addProbeDetails(final RegionalServerInfo region,final String serverMode) {

        Thread addThread = new Thread() {
            @Override
            public void run(){
                Long moID = new Long(region.getMoID());
                DataObject availDO = new WritableDataObject();
                Connection con = null;
                PreparedStatement stmt = null;
                try {
                    RelationalAPI relAPI =  RelationalAPI.getInstance();
                    con = relAPI.getConnection();
                    // Positional insert: the seven values must match the FailOverDetails column
                    // order. The status is fixed as 'ACTIVE', and the last bound value is 0.
                    stmt = con.prepareStatement("Insert into FailOverDetails values (?,?,?,'ACTIVE',?,?,?)");
                    // Missing NAT name or protocol is stored as the literal text "NULL", not as an
                    // SQL null; the long NAT port is narrowed to int.
                    stmt.setString(1, region.getNatName() == null ? "NULL" : region.getNatName());
                    stmt.setString(2, region.getNatProtocol() == null ? "NULL" : region.getNatProtocol());
                    stmt.setInt(3, (int)region.getNatPort());
                    stmt.setString(4, serverMode);
                    stmt.setLong(5, region.getProbeID());
                    stmt.setInt(6, 0);
                    stmt.executeUpdate();
                }catch(Exception e) {
                    OpManagerLogger.DISTERR.fail("Error while adding probe details in Failover Details : "+region.getName(), e);
                }finally {
                    try{
                        if(stmt != null){
                            stmt.close();
                        }
                        if(con != null){
                            con.close();
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }


                try {
                    // A DataAccessException here returns before the poller and whitelist steps;
                    // any other exception is printed and the thread goes on.
                    Row row = new Row("MANAGEDOBJECTID");
                    row.set("MOID", moID);
                    availDO.addRow(row);
                    DataAccess.add(availDO);
                } catch (DataAccessException dae) {
                    OpManagerLogger.DISTERR.fail("Unable to persist probe details for : "+region.getName(), dae);
                    return;
                } catch(Exception e) {
                    e.printStackTrace();
                }

                PollAPI pollAPI = (PollAPI)getAPI("PollAPI");
                PolledData pd = new PolledData();
                pd.setAgent(region.getName());
                pd.setName("Probe Tester");
                pd.setOid("2.2.1.16");
                pd.setParentObj(region.getName());
                pd.setId(PollMgr.getNextPollId());
                pd.setTimeVal(System.currentTimeMillis());
                pd.setActive(true);
                pd.setProtocol("PROBE_SPOLL");
                try {
                    pollAPI.addPoll(pd);
                }catch(Exception e){
                    OpManagerLogger.DISTERR.fail("Unable to add PD for probe : "+region.getName(), e);
                    e.printStackTrace();
                }

                try{
                    // Only https probes outside the central multi-tenant edition get an
                    // Enterprise_Communication host entry, keyed as probe name plus "_" plus
                    // server mode, e.g. "probe1_PRIMARY".
                    if("https".equals(region.getNatProtocol()) && !NmsUtil.isMSPCentral) {
                        HNVDBUtil.getInstance().add("Enterprise_Communication",region.getName()+"_"+serverMode,region.getNatName(),false);
                    }
                }catch(Exception e){
                    OpManagerLogger.DISTERR.fail("Exception while adding HNV in DB "+region.getName(), e);
                }
            }
        };
        addThread.start();
    }



    /**
     * Delegates the customer-to-probe mapping for the new start ID to CustomerHandler.
     */
    private void addCustomerToRegionalServerMap(long moID, long customerID) {
        CustomerHandler.getInstance().addCustomerToRegionalServerMap(moID,customerID);
    }



    /**
     * Returns true when the new properties p1 differ from the stored p2 on a tracked key; keys not
     * named here never cause an update. writeInterval, dnsName, readInterval, osName, ipAddress
     * and timeZone count only when both sides have a value, so for example p1 writeInterval "5"
     * with p2 missing is ignored.
     */
    private boolean propComparisonForUpdate(Properties p1 , Properties p2){
        String value1 = null;
        String value2 = null;

        value1 = p1.getProperty("writeInterval");
        value2 = p2.getProperty("writeInterval");
        if(value1 != null && value2 != null) {
            if(!value1.equals(value2))
                return true;
        }

        value1 = p1.getProperty("dnsName");
        value2 = p2.getProperty("dnsName");
        if(value1 != null && value2 != null) {
            if(!value1.equals(value2))
                return true;
        }
        value1 = p1.getProperty("readInterval");
        value2 = p2.getProperty("readInterval");
        if(value1 != null && value2 != null) {
            if(!value1.equals(value2))
                return true;
        }
        value1 = p1.getProperty("osName");
        value2 = p2.getProperty("osName");
        if(value1 != null && value2 != null) {
            if(!value1.equals(value2))
                return true;
        }
        value1 = p1.getProperty("ipAddress");
        value2 = p2.getProperty("ipAddress");
        if(value1 != null && value2 != null) {
            if(!value1.equals(value2))
                return true;
        }
        value1 = p1.getProperty("timeZone");
        value2 = p2.getProperty("timeZone");
        if(value1 != null && value2 != null) {
            if(!value1.equals(value2))
                return true;
        }
        // For the NAT, latitude, longitude and location keys the test reduces to p1 having a
        // value: p1 natName "a" with p2 missing returns true, while p1 missing is never a change.
        value1 = p1.getProperty("natName");
        value2 = p2.getProperty("natName");
        if((value1 != null && value2 == null) || (value1 != null && value2 != null)) {
            if(!value1.equals(value2))
                return true;
        }
        value1 = p1.getProperty("natPort");
        value2 = p2.getProperty("natPort");
        if((value1 != null && value2 == null) || (value1 != null && value2 != null)) {
            if(!value1.equals(value2))
                return true;
        }
        value1 = p1.getProperty("natProtocol");
        value2 = p2.getProperty("natProtocol");
        if((value1 != null && value2 == null) || (value1 != null && value2 != null)) {
            if(!value1.equals(value2))
                return true;
        }

        value1 = p1.getProperty("latitude");
        value2 = p2.getProperty("latitude");
        if((value1 != null && value2 == null) || (value1 != null && value2 != null)) {
            if(!value1.equals(value2))
                return true;
        }
        value1 = p1.getProperty("longitude");
        value2 = p2.getProperty("longitude");
        if((value1 != null && value2 == null) || (value1 != null && value2 != null)) {
            if(!value1.equals(value2))
                return true;
        }
        value1 = p1.getProperty("location");
        value2 = p2.getProperty("location");
        if((value1 != null && value2 == null) || (value1 != null && value2 != null)) {
            if(!value1.equals(value2))
                return true;
        }
        // managed is the only key where a missing new value counts: p1 missing with p2 "true"
        // returns true, as do both present and different.
        value1 = p1.getProperty("managed");
        value2 = p2.getProperty("managed");
        if((value1 == null && value2 != null) || (value1 != null && value2 != null && !value1.equals(value2))) {
            return true;
        }

        return false;
    }

    /**
     * Returns null for a null or empty customer name. A new customer is added with only its
     * non-null optional fields, since Properties rejects null values, and its generated ID is
     * stored as a string under CustomerID; an existing customer's stored info is returned instead.
     */
    private Properties addCustomerInfo(String customer, String organ, String contact, String email, String region) {
        if(customer == null || customer.equals("")) {
            return null;
        }
        Properties infoForAdd = null;

        if(!CustomerHandler.getInstance().doesCustomerExist(customer)) {
            infoForAdd = new Properties();
            infoForAdd.put("CustomerName", customer);
            if(organ != null)
                infoForAdd.put("Organisation", organ);
            if(contact != null)
                infoForAdd.put("ContactPerson", contact);
            if(email != null)
                infoForAdd.put("ContactEmail", email);
            long customerID = CustomerHandler.getInstance().addCustomer(customer, infoForAdd);
            infoForAdd.put("CustomerID", "" + customerID);
        } else {
            infoForAdd = CustomerHandler.getInstance().getCustomerInfo(customer);
        }
        return infoForAdd;
    }
    /**
     * Polls NmsUtil.getAPI every 200 ms until the named API is available, so a caller blocks for
     * as long as it stays missing; an interrupt is ignored and polling continues.
     */
    private static Object getAPI(String clsName) {
        Object api = null;
        while((api = NmsUtil.getAPI(clsName)) == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                //ignore
            }
        }
        return api;
    }
    /**
     * Returns the central-minus-probe clock offset in ms, truncated toward zero to whole minutes:
     * a difference of 185000 ms gives 3 minutes, and so "180000"; -185000 ms gives "-180000". It
     * removes regionTime from prop, and a missing value counts as no offset.
     */
    private String getTimeDiff(Properties prop) {
        long nocTime = System.currentTimeMillis();
        String rsTime = (String) prop.remove("regionTime");
        if (rsTime == null) {
            rsTime = String.valueOf(nocTime);
        }
        long rsTimeLg = Long.parseLong(rsTime);
        long diff = (nocTime - rsTimeLg)/(60*1000);
        return String.valueOf((diff * 60 * 1000));
    }
    /**
     * Counts RegionalServerInfo rows; 0 is returned both for an empty table and on any query
     * failure.
     */
    public int getRegionalServerCount() {
        int count = 0;
        ResultSet rs = null;
        Statement stmt = null;
        try {
            String query = "select count(*) from RegionalServerInfo";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if(rs != null){
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return count;
    }
    /**
     * Removes a probe by name: its FailOverDetails rows, the whole Enterprise_Communication host
     * group outside the central multi-tenant edition, then all data through deleteRegionalServer,
     * and finally the name-to-ID cache and tag state are refreshed. Returns false only when an
     * exception reaches this method; deleteRegionalServer catches its own.
     */
    public boolean deleteAllEntryInRegionalServer(String regionID){
        PreparedStatementWrapper deleteWrapper=null;
        try{
            deleteWrapper=NmsUtil.relapi.fetchPreparedStatement(prepareStmtToDeleteProbe);
            PreparedStatement stmtToDeleteProbeByServerMode=deleteWrapper.getPreparedStatement();
            stmtToDeleteProbeByServerMode.setString(1,regionID);
            stmtToDeleteProbeByServerMode.execute();
           if(!NmsUtil.isMSPCentral){
               deleteHNVDetails();
           }
            deleteRegionalServer(regionID);
            OpmeeCacheHandler nameToIdMap = new OpmeeCacheHandler();
            nameToIdMap.clear(regionID);
            OpmeeHandler.getInstance().reInitializeCache();
           if(!NmsUtil.isMSPCentral) {
               EEProbeTag.getInstance().intialize();
           }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally{
            try{
                // The fetched wrapper goes back to the pool on every path, including the failure
                // return.
                NmsUtil.relapi.returnPreparedStatement(deleteWrapper);
            }catch(Exception e){
                //ignore
            }
        }
       return true;
    }

    /**
     * Removes a probe's data in an order that matters: deleteCustomerInfo reads probeID and siteID
     * from the topology object's properties, and the region object is fetched, before anything is
     * deleted. A probe ID of -1 means that lookup failed, and the bulk topology delete is skipped.
     */
    public void deleteRegionalServer(String regionID) {
        try {
            long probeId = -1;
            probeId = deleteCustomerInfo(regionID);
            ManagedObject regionMO = NmsWrapperUtil.getTopoAPI().getByName(regionID);
            OpManagerLogger.DISTOUT.log("The MOs of "+regionID+" has been deleted",3);
            deleteCustomerMapping(regionID);
            ProbeAuthenticationHandler.getInstance().deleteRegion(regionID);
            StartUpMigrationStatusHandler.getInstance().deleteEntry(regionID);
            // Failures in this cleanup step are ignored on purpose, so the rest of the removal
            // continues.
            try{
                RCDBUtil.getInstance().deleteProbe(regionID);
            }catch(Exception e){

            }
            try {
                PADataCollectionAudit.getInstance().clearFailuresOnProbeDeletion(probeId);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            deleteRegionalSymbol(regionID);
            deleteConfFiles(regionID);
            // Network names are collected while the objects still exist, because deleteNetworkMaps
            // runs after the topology delete. classname is then dropped, so deleteObjects matches
            // every object with this probe ID, not just networks.
            Properties criteria = new Properties();
            criteria.put("probeID",String.valueOf(probeId));
            criteria.put("classname", "Network");
            Vector networkNames = NmsWrapperUtil.getTopoAPI().getObjectNamesWithProps(criteria,false);
            criteria.remove("classname");
            if(probeId != -1) {
                NmsWrapperUtil.getTopoAPI().deleteObjects(null,criteria);
            }
            NmsWrapperUtil.getTopoAPI().deleteObject(regionMO,false, false);
            deleteNetworkMaps(networkNames);
            CentralProbeDetailsHandler.getInstance().removeProbeDetails(probeId);
            List<String> probeNames = new ArrayList<String>();
            probeNames.add(regionID);
            DumpHistoricDataUtil.deleteFileArchiveMetaDataForProbe(probeNames);
            try {
                SearchManager.getInstance().removeProbeFromBulkModules(probeId);
                SearchManager.getInstance().reindexNonBulkModules();
            } catch (Exception e) {
                NmsLogMgr.faultErr.fail("RegionalServerHandler.deleteRegionalServer(): Exception while removing probe "+regionID+" from global search bulk modules", e);
            }
            SPPRegionalCommBE.getCommBEInstance().removeProbeQueue(regionID);
            // Updating the probe cache on probe delete
            DistributedNocUtil.getInstance().updateProbeCache();

            try {
                SuppressAlarmDBUtil.getInstance().notifyDeleteProbe(probeId);
            } catch (Exception e) {
                NmsLogMgr.faultErr.fail("RegionalServerHandler.deleteRegionalServer(): Exception while notifying SuppressAlarmDBUtil about probe deletion for probe: " + regionID, e);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Logged after the try block, so the message appears even when a step above threw.
        OpManagerLogger.DISTOUT.log(MessageFormat.format("DMS {0} has been removed.",new String[]{regionID}),1);
    }

    /**
     * Deletes the entire Enterprise_Communication host group, not only the entry of the probe
     * being removed.
     */
    private void deleteHNVDetails()
    {
        HNVDBUtil.getInstance().delete("Enterprise_Communication");
    }

    /**
     * Deletes the map named by each entry plus ".netmap", e.g. "Network1" becomes
     * "Network1.netmap"; a null vector does nothing, and a failure on one map does not stop the
     * others.
     */
    void deleteNetworkMaps(Vector networkNames) {
        if (networkNames == null) {
            return;
        }
        MapAPI mapi = (MapAPI) NmsWrapperUtil.getAPI("MapAPI");
        String netMapName = "";
        int size = networkNames.size();
        for (int i = 0; i < size; i++) {
            netMapName = (String) networkNames.elementAt(i) + ".netmap";
            try {
                if (mapi.doesTheMapExist(netMapName)) {
                    mapi.deleteMap(netMapName);
                    OpManagerLogger.DISTOUT.log("NetworkMaps were Deleted",3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the probe's folder under the configuration directory ("probe/<region>") and under
     * the state directory ("communication/<region>").
     */
    private void deleteConfFiles(String region) {
        String probeStr = FileConstants.CONF_DIR + "probe"+File.separator+region;
        String stateDirStr = FileConstants.STATE_DIR + "communication"+File.separator+region;
        deleteDirectory(probeStr);
        deleteDirectory(stateDirStr);
        OpManagerLogger.DISTOUT.log("The configuration files for "+region+" were deleted",3);
    }
    /**
     * Deletes children before their parent because File.delete fails on a directory that is not
     * empty; a missing path is skipped, and individual delete results are not checked.
     */
    private void deleteDirectory(String path) {
        File delDirec = new File(path);
        if (delDirec.exists()) {
            String[] listOfFiles = delDirec.list();

            String innerFilePath;
            File innerFile;

            if (listOfFiles != null) {
                for (int i = 0, length = listOfFiles.length; i < length; i++) {
                    innerFilePath = path + File.separator + listOfFiles[i];
                    innerFile = new File(innerFilePath);

                    if (innerFile.isDirectory()) {
                        deleteDirectory(innerFilePath);
                    }
                    innerFile.delete();
                }
            }
            delDirec.delete();
        }
    }

    /* For deleting CustomerToRegionalServer Mapping */
    private void deleteCustomerMapping(String regionID) {
        // The user-storage key is the customer name and the probe name joined by a tab, in the
        // CustomerToRegionalServerMap store; a probe with no customer is skipped.
        String customerName = CustomerHandler.getInstance().getCustomerForRegion(regionID);
        if(customerName == null) {
            return;
        }
        try {
            UserStorageAPI userdb = NmsWrapperUtil.getUserStorageAPI();
            Object cusObj = userdb.getObject(customerName + "\t" + regionID, "CustomerToRegionalServerMap");
            if(cusObj != null) {
                userdb.deleteObject(cusObj, customerName + "\t" + regionID);
                OpManagerLogger.DISTOUT.log("The user details of "+regionID+" deleted",3);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the probe's symbol from its customer's map "<customer>_Regional_Map.netmap", if that
     * map exists; a probe with no customer is skipped.
     */
    private void deleteRegionalSymbol(String region) {
        String customer = CustomerHandler.getInstance().getCustomerForRegion(region);
        if(customer == null) {
            return;
        }

        MapAPI mapAPI = (MapAPI) NmsWrapperUtil.getAPI("MapAPI");
        try {
            String mapkey = customer + "_Regional_Map.netmap";
            if (mapAPI.doesTheMapExist(mapkey)) {
                mapAPI.deleteSymbol(mapkey, region);
                OpManagerLogger.DISTOUT.log("The Map details for "+region+" were deleted",3);
            }

        } catch (Exception e) {
            OpManagerLogger.DISTOUT.log("The Map details for "+region+" were not deleted",3);
            e.printStackTrace();
        }
    }
    /**
     * Derives the next start ID from the largest existing STARTID. With a stored maximum of
     * 10000000001 the result is 20000000001; a maximum of 1 is first raised by 10000000000 and so
     * also gives 20000000001. With no rows, or a maximum of 0, the result is 10000000001 plus the
     * central batch ID, e.g. 10000000001 with batch ID 0. On a query failure the exception is
     * printed and the value reached so far is returned, 0 if nothing was read.
     */
    private long getStartID() {
        String query = "select max(STARTID) from RegionalServerInfo";
        ResultSet rs = null;
        Statement stmt = null;
        long genId = 0;
        long centralBatchId = 0;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            if (rs.next() && (genId = rs.getLong(1)) != 0) {
                if (genId ==1) {
                    genId = genId + 10000000000L;
                }
                genId =  genId + 10000000000L;
            } else {
                genId = 10000000001L;
                centralBatchId = getCentralBatchID();
                genId = genId + centralBatchId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if(rs != null){
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return genId;
    }

    /**
     * Returns the STARTID of the first BatchStartID row, or 0 when the table is empty or the query
     * fails.
     */
    private long getCentralBatchID() {
        String query = "select STARTID from BatchStartID";
        ResultSet rs = null;
        Statement stmt = null;
        long startId = 0;
        try {
             stmt = ConnectionPool.getInstance().getConnection().createStatement();
             rs = stmt.executeQuery(query);
            if (rs.next()) {
                startId = rs.getLong(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if(rs != null){
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return startId;
    }

    /**
     * Returns the stored FRESHINST text for the named probe, or null when no row matches or the
     * query fails.
     */
    public String getRegistrationStatus(String probe) {
        String resultStr = null;
        String query = "select FRESHINST from RegionalServerInfo where NAME = ?";
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt.setString(1, probe);
            rs = stmt.executeQuery();
            if (rs.next()) {
                resultStr = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if(rs != null){
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resultStr;
    }
    /**
     * Sets FRESHINST to the text 'false' for the named probe; errors are printed and not reported
     * to the caller.
     */
    public void updateRegistrationStatus(String probe) {
        try {
            String query = "update RegionalServerInfo set FRESHINST = 'false' where NAME = ?";
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, probe);
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getProbeURLbyCustomerID(long customerID) {
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetProbeURLByCustomer);
        ResultSet rs = null;
        try {
            PreparedStatement prepareStmtForGetProbeURL=ps.getPreparedStatement();
            prepareStmtForGetProbeURL.setLong(1, customerID);
            rs = NmsUtil.relapi.executeQuery(prepareStmtForGetProbeURL);
            Map<String, String> probeNatDetails = new LinkedHashMap<String, String>();
            while (rs.next()) {
                if ("ACTIVE".equals(rs.getString("STATUS"))) { //NO I18N
                    return rs.getString("PROTOCOL") + "://" + rs.getString("HOSTNAME") + ":" + rs.getString("PORTNUMBER"); //NO I18N
                }
                probeNatDetails.put(rs.getString("SERVERMODE"), rs.getString("PROTOCOL") + "://" + rs.getString("HOSTNAME") + ":" + rs.getString("PORTNUMBER"));
            }

            if (probeNatDetails.size() > 0) {
                // Pick the primary probe
                return probeNatDetails.get("PRIMARY");                                              //NO I18N
            }

            return null;

        } catch (Exception e) {
            e.printStackTrace();

        }finally {
            if(rs!=null) {
                try {
                    rs.close();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
            try{
                NmsUtil.relapi.returnPreparedStatement(ps);
            }catch(Exception e){
                //ignore
            }

        }

        return null;
    }
    /**
     * Delegates to DistributedNocUtil, passing the probe ID as a decimal string.
     */
    public String getProbeURL(long probeId){
        return DistributedNocUtil.getInstance().getProbeURL(""+probeId);
    }
    /**
     * Requires a "name" key, which is removed from rsProp, so callers pass a copy if they still
     * need it. The stored object is rewritten only when propComparisonForUpdate finds a tracked
     * change; its properties are returned, or null when no probe has that name.
     */
    public synchronized Properties updateRegionalServer(Properties rsProp) throws Exception {
        String name = rsProp.remove("name").toString();

        if (tapi == null) {
            tapi = (TopoAPI)RegionalServerHandler.getAPI("TopoAPI");
        }
        ManagedObject regionMO = tapi.getByName(name);
        if(regionMO != null){
            RegionalServerInfo regionalObj = (RegionalServerInfo) regionMO;
            regionalObj.setName(name);
            regionalObj.setType("Region");
            regionalObj.setWebNMS(name);
            Properties rsProptoBeUpdated = (Properties)rsProp.clone();
            removeUnwantedData(rsProptoBeUpdated);

            if(propComparisonForUpdate(rsProptoBeUpdated,regionMO.getProperties())) {
                rsProp.setProperty("displayName", regionMO.getDisplayName());
                regionalObj.setProperties(rsProptoBeUpdated);
                tapi.updateObject(regionalObj,false,false);
            }
            return regionalObj.getProperties();

        }
        return null;
    }

    /**
     * Applies NAT, proxy and contact changes for one probe and returns false on any exception,
     * leaving earlier database updates in place. The multi-tenant branch checks isMSPEdition, a
     * different flag from the isMSPCentral used elsewhere in this class.
     */
    public synchronized boolean updateProbeNATSettings(Properties probeNatProps) {

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateFailoverTable);

        try {
            boolean isMSPEdition = NmsUtil.isMSPEdition;
            if(isMSPEdition) {
                updateProxyDetailsInDB(probeNatProps.getProperty("probeName"), probeNatProps);
                doAndNotifyMOChange(probeNatProps);
                // Only a server in role 2 also writes the proxy settings file into the
                // configuration directory.
                if (NmsUtil.getServerRole() == 2) {
                    String probeFilesDir = FileConstants.CONF_DIR;
                    updateProxyDetails(probeFilesDir, probeNatProps);

                }
            } else {
                //  UPDATE THE PRIMARY PROBE'S NAT DETAILS
                if (probeNatProps.containsKey("natName")) {
                    // The same pooled statement is re-bound for each server mode: PRIMARY here,
                    // then STANDBY, DR_PRIMARY and DR_STANDBY below, each updating the row that
                    // matches the probe name and mode. When a name key is present, its port must
                    // parse as a long, or the whole call returns false.
                    PreparedStatement prepareStmtToUpdateFailoverTable=ps.getPreparedStatement();
                    prepareStmtToUpdateFailoverTable.setString(1,probeNatProps.getProperty("natName"));
                    prepareStmtToUpdateFailoverTable.setString(2,probeNatProps.getProperty("natProtocol"));
                    prepareStmtToUpdateFailoverTable.setLong(3,Long.parseLong(probeNatProps.getProperty("natPort")));
                    prepareStmtToUpdateFailoverTable.setString(4,"PRIMARY");
                    prepareStmtToUpdateFailoverTable.setString(5,probeNatProps.getProperty("name"));
                    NmsUtil.relapi.executeUpdate(prepareStmtToUpdateFailoverTable);
                    downloadSSLCertificate(probeNatProps.getProperty("natProtocol"), probeNatProps.getProperty("natName"), probeNatProps.getProperty("natPort"));

                    // whitelisting domain
                    EEWhitelistHNVUtil.getInstance().updateHVNForWhitelisting(probeNatProps.getProperty("name"), probeNatProps.getProperty("name")+"_"+"PRIMARY", probeNatProps.getProperty("natProtocol"), probeNatProps.getProperty("natName"), probeNatProps.getProperty("natPort"));
                }

                /*
                 *   UPDATE THE SECONDARY PROBE NAT DETAILS HERE.
                 */
                if (probeNatProps.containsKey("failoverNatName")) {
                    // Failover and DR keys are removed once used, so they do not reach
                    // updateRegionalServer below. All modes reuse the primary natProtocol. The
                    // database row for this mode is STANDBY, while its whitelist key ends in
                    // SECONDARY.
                    String standbyServer = (String) probeNatProps.remove("failoverNatName");
                    long standbyPort = Long.parseLong((String) probeNatProps.remove("failoverNatPort"));
                    PreparedStatement prepareStmtToUpdateFailover=ps.getPreparedStatement();
                    prepareStmtToUpdateFailover.setString(1,standbyServer);
                    prepareStmtToUpdateFailover.setString(2,probeNatProps.getProperty("natProtocol"));
                    prepareStmtToUpdateFailover.setLong(3, standbyPort);
                    prepareStmtToUpdateFailover.setString(4, "STANDBY");
                    prepareStmtToUpdateFailover.setString(5,probeNatProps.getProperty("name"));
                    NmsUtil.relapi.executeUpdate(prepareStmtToUpdateFailover);
                    downloadSSLCertificate(probeNatProps.getProperty("natProtocol"), standbyServer, ""+standbyPort);
                    // whitelisting domain
                    EEWhitelistHNVUtil.getInstance().updateHVNForWhitelisting(probeNatProps.getProperty("name"), probeNatProps.getProperty("name")+"_"+"SECONDARY", probeNatProps.getProperty("natProtocol"), standbyServer, String.valueOf(standbyPort));
                }

                /* DR details */
                if (probeNatProps.containsKey("drNatName")) {
                    String drServer = (String) probeNatProps.remove("drNatName");
                    long drPort = Long.parseLong((String) probeNatProps.remove("drNatPort"));
                    PreparedStatement prepareStmtToUpdateDRServer=ps.getPreparedStatement();
                    prepareStmtToUpdateDRServer.setString(1,drServer);
                    prepareStmtToUpdateDRServer.setString(2,probeNatProps.getProperty("natProtocol"));
                    prepareStmtToUpdateDRServer.setLong(3,drPort);
                    prepareStmtToUpdateDRServer.setString(4,"DR_PRIMARY");
                    prepareStmtToUpdateDRServer.setString(5,probeNatProps.getProperty("name"));
                    NmsUtil.relapi.executeUpdate(prepareStmtToUpdateDRServer);
                    downloadSSLCertificate(probeNatProps.getProperty("natProtocol"), drServer, ""+drPort);
                    // whitelisting domain
                    EEWhitelistHNVUtil.getInstance().updateHVNForWhitelisting(probeNatProps.getProperty("name"), probeNatProps.getProperty("name")+"DR_PRIMARY", probeNatProps.getProperty("natProtocol"), drServer, String.valueOf(drPort));
                }

                /* DR Failover details */
                if (probeNatProps.containsKey("drFailoverNatName")) {
                    String drServer = (String) probeNatProps.remove("drFailoverNatName");
                    long drPort = Long.parseLong((String) probeNatProps.remove("drFailoverNatPort"));
                    PreparedStatement prepareStmtToUpdateDRFailover=ps.getPreparedStatement();
                    prepareStmtToUpdateDRFailover.setString(1,drServer);
                    prepareStmtToUpdateDRFailover.setString(2,probeNatProps.getProperty("natProtocol"));
                    prepareStmtToUpdateDRFailover.setLong(3,drPort);
                    prepareStmtToUpdateDRFailover.setString(4,"DR_STANDBY");
                    prepareStmtToUpdateDRFailover.setString(5,probeNatProps.getProperty("name"));
                    NmsUtil.relapi.executeUpdate(prepareStmtToUpdateDRFailover);
                    downloadSSLCertificate(probeNatProps.getProperty("natProtocol"), drServer, ""+drPort);
                    // whitelisting domain
                    EEWhitelistHNVUtil.getInstance().updateHVNForWhitelisting(probeNatProps.getProperty("name"), probeNatProps.getProperty("name")+"DR_SECONDARY", probeNatProps.getProperty("natProtocol"), drServer, String.valueOf(drPort));
                }
                doAndNotifyMOChange(probeNatProps);
                // Swaps wrappers so that each is returned exactly once: the failover wrapper is
                // handed back here, and the customer-info wrapper now in ps is returned by the
                // finally block.
                PreparedStatementWrapper failoverWrapper = ps;
                ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateCustomerInfo);
                NmsUtil.relapi.returnPreparedStatement(failoverWrapper);
                PreparedStatement prepareStmtToUpdateCustomterInfo=ps.getPreparedStatement();
                prepareStmtToUpdateCustomterInfo.setString(1,probeNatProps.getProperty("contactPerson"));
                prepareStmtToUpdateCustomterInfo.setString(2,probeNatProps.getProperty("contactEmail"));
                prepareStmtToUpdateCustomterInfo.setString(3,probeNatProps.getProperty("name"));
                NmsUtil.relapi.executeUpdate(prepareStmtToUpdateCustomterInfo);
                //  UPDATE THE PRIMARY PROBE'S NAT DETAILS ENDS
                if("PRIMARY".equals(probeNatProps.getProperty("serverMode"))){
                    probeNatProps.remove("contactEmail");
                    probeNatProps.remove("contactPerson");
                    updateRegionalServer((Properties) probeNatProps.clone());
                }
            }
            DistributedNocUtil.getInstance().updateProbeCache();
            if(!isMSPEdition)
            {
                // Outside the multi-tenant edition the probe ID is looked up by name so the chosen
                // tag can be associated with it.
                long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeNatProps.getProperty("name"));
                EEProbeTag.getInstance().associateProbeWithTag(probeID,probeNatProps.getProperty("tagId"));
            }
            return true;
        } catch (Exception e1) {
            OpManagerLogger.DISTERR.fail("Exception while updating ProbeNAT settings : "+probeNatProps, e1);
            e1.printStackTrace();
            return false;
        } finally {
            try{
                NmsUtil.relapi.returnPreparedStatement(ps);
            }catch(Exception e){
                //ignore
            }
        }
    }



    /**
     * Sets the topology object's display name when it differs from the requested one, then, on a
     * role-1 or reporting server, sends the full probe details to the probe as a modifyMO message.
     * A send failure is logged and swallowed, but a topology update failure propagates.
     */
    public void doAndNotifyMOChange(Properties probeDetails) throws Exception{
        String displayName = probeDetails.getProperty("displayName");
        String probeName = probeDetails.getProperty("name");
        if (tapi == null) {
            tapi = (TopoAPI)RegionalServerHandler.getAPI("TopoAPI");
        }
        ManagedObject regionMO = tapi.getByName(probeName);
        // A probe holds no topology object of its own: there the change is only received.
        if(regionMO != null && !displayName.equals(regionMO.getDisplayName())) {
            regionMO.setDisplayName(displayName);
            tapi.updateObject(regionMO, false);
        }
        if(NmsUtil.getServerRole() == 1 || NFAEEUtil.getInstance().isReportingServer()){          //[Distributed Monitoring] For opmanager central should send (Orchestrator ) domainname to probe if edited..

            com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = DataObjectUtil.getDataObject(probeDetails);

            try{
                ITOMEEDataTransfer.getInstance().sendData("modifyMO", sendDo,450,probeName,0);

            }catch(Exception e){
                OpManagerLogger.DISTERR.fail("Unable to notify MO update to Probe : "+e.getMessage(), e);
            }
        }
    }

    /**
     * Maps each Region object's name to its properties; on failure the partly filled or empty
     * table is returned.
     */
    public Hashtable getRegionalServerInfo() {
        Hashtable toReturn = new Hashtable();
        try {
            if (tapi == null) {
                tapi = (TopoAPI)RegionalServerHandler.getAPI("TopoAPI");
            }
            Properties criteria = new Properties();
            criteria.put("type", "Region");
            Vector allrsInfo = tapi.getObjects("RegionalServerInfo", criteria);
            int size = allrsInfo.size();
            for (int i = 0; i < size; i++) {
                RegionalServerInfo rsInfo = (RegionalServerInfo) allrsInfo.elementAt(i);
                toReturn.put(rsInfo.getName(), rsInfo.getProperties());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Joins ProbeNATSettings with the Region object for one probe ID and server mode, and returns
     * the first match as name, probeName, NAT fields, serverMode, serverStatus and probeID. A
     * non-numeric probe ID, no match or a failure gives an empty Properties, never null.
     */
    public Properties getRegionalServerInfo(String probeID, String serverMode) {

        String query = "select mo.NAME, mo.STATUS , probe.ID , probe.PROBENATNAME ,probe.PROBENATPORT  ,probe.PROBENATPROTOCOL ,probe.SERVERMODE , probe.STATUS  as pstatus, probe.PROBEID from  ProbeNATSettings probe INNER JOIN  ManagedObject mo  "+
                " ON probe.PROBEID=? AND mo.TYPE='Region' AND  probe.PROBEID=mo.PROBEID AND probe.SERVERMODE=?";

        ResultSet rs = null;
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setLong(1, Long.parseLong(probeID));
            ps.setString(2, serverMode);
            rs = NmsUtil.relapi.executeQuery(ps);
            if (rs.next()) {
                Properties probeDetails = new Properties();
                String probeName = rs.getString("NAME");
                probeDetails.put("name", probeName);
                probeDetails.put("probeName", probeName);
                probeDetails.put("natName", rs.getString("PROBENATNAME"));
                probeDetails.put("natPort", rs.getString("PROBENATPORT"));
                probeDetails.put("natProtocol", rs.getString("PROBENATPROTOCOL"));
                probeDetails.put("serverMode", rs.getString("SERVERMODE"));
                probeDetails.put("serverStatus", rs.getString("pstatus"));
                probeDetails.put("probeID", rs.getString("PROBEID"));
                return probeDetails;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
            }
        }
        return new Properties();
    }
    /**
     * Returns the stored STARTID for the probe name, or -1 when no row matches or the query fails.
     */
    public synchronized long getProbeStartid(String regionId) {
        long startid=-1;
        ResultSet rs = null;
        Properties regionalProps = null;
        PreparedStatement ps=null;
        String query = "select STARTID from  RegionalServerInfo where NAME = ?";
        try {
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1,regionId);
            rs = NmsUtil.relapi.executeQuery(ps);
            if (rs.next()) {
                regionalProps = new Properties();
                startid = rs.getLong("STARTID");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }finally {
            try {

                if(rs != null){
                    rs.close();
                }
                if(ps != null){
                    ps.close();
                }
            } catch (Exception ex) {
            }
        }
        return startid;
    }

    /**
     * Builds the full name-to-properties table and picks one entry, so each call reads every
     * Region object; the result is null for an unknown name.
     */
    public Properties getRegionalServerInfo(String rsName) {
        Hashtable allrsProps = getRegionalServerInfo();
        return (Properties) allrsProps.get(rsName);
    }
    /**
     * Returns the probe ID, or -1 when the probe is unknown, because a null lookup result makes
     * getProperty throw and the catch skips every deletion. The site map (named by the site ID)
     * and the poller are always removed on success; the CustomerInfo and mapping rows are removed
     * only outside the central multi-tenant edition.
     */
    private long deleteCustomerInfo(String probeName) {

        long probeId = -1;
        try {
            Properties probeProperties = getRegionalServerInfo(probeName);
            probeId = Long.parseLong(probeProperties.getProperty("probeID"));
            long siteId = Long.parseLong(probeProperties.getProperty("siteID"));
            Vector v = new Vector();
            v.add(String.valueOf(siteId));
            deleteNetworkMaps(v);
            if(!NmsUtil.isMSPCentral) {
                deleteCustomerDetails("CustomerInfo", siteId);
            }
            OpManagerLogger.DISTOUT.log("The user details of "+probeName+" were deleted",3);
            if(!NmsUtil.isMSPCentral) {
                deleteCustomerDetails("CustomerToRegionalServerMap", siteId);
            }
            OpManagerLogger.DISTOUT.log("The regional user mapping "+probeName+" were deleted",3);
            deleteProbePoller(probeName);

        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Unable To delete SiteMap/SiteInfo/ProbePoller Associated with Region : "+probeName);       //NO I18N
        }
        return probeId;
    }

    /**
     * Deletes every row of the given table whose CUSTOMERID equals siteId; failures are printed
     * and not rethrown.
     */
    private void deleteCustomerDetails(String tableName, long siteId) {
        Criteria condition = new Criteria(new Column(tableName, "CUSTOMERID"),
                Long.valueOf(siteId), 0);
        try {
            DataAccess.delete(condition);
        }
        catch (Exception e) {
            System.err.println("Unable to Delete SiteInfo from "+tableName);           //NO I18N
            e.printStackTrace();
        }
    }


    /**
     * Builds the same tab-joined key that addProbeDetails creates for the poller; the
     * self-monitoring poller is removed even when removePoll fails.
     */
    private void deleteProbePoller(String probeName) {
        PollAPI pollAPI = (PollAPI)RegionalServerHandler.getAPI("PollAPI");

        String pollKey = "Probe Tester" + "\t" + probeName.toLowerCase() + "\t" + "2.2.1.16";
        try {
            pollAPI.removePoll(pollKey);
            OpManagerLogger.DISTOUT.log("ProbePoller for "+probeName+" has been deleted ",3);
        }catch(Exception e){
            System.err.println("Unable to Delete ProbePoller for "+probeName);
            e.printStackTrace();
        }
        EESelfMonitoringUtil.getInstance().deletePoller(probeName);
    }

    /**
     * Writes ProxyServer.properties when a non-empty proxyHost is given, and deletes it otherwise.
     * The file is then created if absent, so unless an exception occurs it exists afterwards,
     * empty when no proxy is set.
     */
    public void updateProxyDetails(String probeFilesLoc,Properties rsProp) {
        FileOutputStream fos= null;
        try {
            File proxyProp = new File(probeFilesLoc + File.separator + "ProxyServer.properties");
            if(rsProp.getProperty("proxyHost") != null && !rsProp.getProperty("proxyHost").isEmpty()){
                Properties p = constructProxyDetails(rsProp);
                fos = new FileOutputStream(proxyProp);
                p.store(fos, "Proxy Server Settings");
            }
            else{
                proxyProp.delete();
            }
            if(!proxyProp.exists()){
                proxyProp.createNewFile();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if(fos!=null) {
                    fos.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps the request's proxy keys to the five stored names host, port, username, password and
     * noproxyhostlist; any missing value becomes an empty string, and a given password is first
     * passed through Coding.convertToNewBase.
     */
    public Properties constructProxyDetails(Properties rsProp){
        String username = rsProp.getProperty("proxyUserName", "");
        String host = rsProp.getProperty("proxyHost", "");
        String port = rsProp.getProperty("proxyPort", "");
        String noproxyhostlist = rsProp.getProperty("noproxyhostlist", "");
        String encryptedPassword = rsProp.getProperty("proxyPassword") != null ? Coding.convertToNewBase(rsProp.getProperty("proxyPassword")) :"";
        Properties props = new Properties();
        props.setProperty("host",host);
        props.setProperty("port",port);
        props.setProperty("username",username);
        props.setProperty("password",encryptedPassword);
        props.setProperty("noproxyhostlist",noproxyhostlist);
        return props;
    }

    /**
     * Keeps one row per probe and property name: existing rows are updated in place and missing
     * ones are added, then all are saved in a single update. An empty or missing proxyHost deletes
     * every proxy row for the probe instead.
     */
    public void updateProxyDetailsInDB(String probeName,Properties rsProp){
        try {

            if(rsProp.getProperty("proxyHost") != null && !rsProp.getProperty("proxyHost").isEmpty()) {
                Properties props = constructProxyDetails(rsProp);
                SelectQuery sq = new SelectQueryImpl(new Table("MSPProbeProxyServerDetails"));
                sq.addSelectColumn(new Column("MSPProbeProxyServerDetails", "*"));
                sq.setCriteria(new Criteria(new Column("MSPProbeProxyServerDetails","PROBE_NAME"),probeName, 0));
                DataObject proxyDetailsDO  = DataAccess.get(sq);

                for (String propName : props.stringPropertyNames()) {
                    String propValue = props.getProperty(propName);
                    Criteria criteria = new Criteria(new Column("MSPProbeProxyServerDetails","PROP_NAME"),propName, 0);
                    Row row = proxyDetailsDO.getRow("MSPProbeProxyServerDetails",criteria);
                    if(row==null){
                        row = new Row("MSPProbeProxyServerDetails");
                        row.set("PROBE_NAME",probeName);
                        row.set("PROP_NAME",propName);
                        row.set("PROP_VALUE",propValue);
                        proxyDetailsDO.addRow(row);
                    } else {
                        row.set("PROP_NAME",propName);
                        row.set("PROP_VALUE",propValue);
                        proxyDetailsDO.updateRow(row);
                    }
                }
                DataAccess.update(proxyDetailsDO);
            } else {
                DeleteQuery deleteQuery = new DeleteQueryImpl("MSPProbeProxyServerDetails");
                deleteQuery.setCriteria(new Criteria(new Column("MSPProbeProxyServerDetails","PROBE_NAME"),probeName, 0));
                DataAccess.delete(deleteQuery);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the stored name/value pairs for the probe, including the password in its stored
     * form; it returns an empty Properties when there are none or the read fails.
     */
    public Properties getProxyDetails(String probeName) {
        Properties props = new Properties();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("MSPProbeProxyServerDetails"));
            sq.addSelectColumn(new Column("MSPProbeProxyServerDetails", "*"));
            sq.setCriteria(new Criteria(new Column("MSPProbeProxyServerDetails","PROBE_NAME"),probeName, 0));
            DataObject proxyDetailsDO  = DataAccess.get(sq);
            Iterator<Row> rows = proxyDetailsDO.getRows("MSPProbeProxyServerDetails");
            while(rows.hasNext()){
                Row row = rows.next();
                String propName = (String)row.get("PROP_NAME");
                String propValue = (String)row.get("PROP_VALUE");
                props.put(propName,propValue);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return props;
    }
    /**
     * Runs on a one-thread executor so the constructor returns at once; for every FailOverDetails
     * row that belongs to a Region object, it fetches the certificate at that address.
     */
    private void downloadSSLCertificate()
    {
        ScheduledThreadPoolExecutor downloadCert = new ScheduledThreadPoolExecutor(1);
        downloadCert.submit(() -> {
            String query = "Select *  from FailOverDetails where ID in (Select PROBEID from ManagedObject where TYPE='Region')";
            ResultSet rs = null;
            try {
                rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
                while (rs.next()) {
                    downloadSSLCertificate(rs.getString("PROTOCOL"),rs.getString("HOSTNAME"),rs.getString("PORTNUMBER"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Only https addresses are handled; the opened connection is passed to the certificate manager
     * to trust its certificate. A null protocol, or any connection failure, is caught and logged
     * with the URL.
     */
    private void downloadSSLCertificate(String protocol,String hostName,String port) {
        try {
            if(!protocol.equals("https")){
                return;
            }
            HttpsURLConnection httpsuc = (HttpsURLConnection) new URL(protocol+"://"+hostName+":"+port).openConnection();
            OPMCertificateManager.getInstance().trustCertificateFromURLConnection(httpsuc,true);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Exception while fetching certificate for URL :: "+protocol+"://"+hostName+":"+port, e);
        }
    }

    /**
     * Strips customer, build and install-time keys so they are not stored as region properties;
     * callers apply it to a clone when the original must keep those keys.
     */
    public void removeUnwantedData(Properties regionalProps)
    {
        regionalProps.remove("ContactPerson");
        regionalProps.remove("Organisation");
        regionalProps.remove("ContactEmail");
        regionalProps.remove("CustomerName");
        regionalProps.remove("CustomerID");
        regionalProps.remove("ProbeDBType");
        regionalProps.remove("build");
        regionalProps.remove("RegisteredInCentralNotInProbe");
        regionalProps.remove("reInitiateUserSyncFromCentral");
        regionalProps.remove("isSecondaryUpgradeStartup");
        regionalProps.remove("patchVersion");
        regionalProps.remove("umRemarks");

    }
}
