/*
 * Keeps an in-memory map from each regional probe's name to its status and failover server URLs,
 * loads it from the database through prepared statements registered on a connection pool, and
 * pushes probe status to connected browser sessions. getInstance hands out one shared instance,
 * created on first call. Its constructor registers three statement IDs and then fills the cache
 * with updateProbeCache. updateCache and changeStatus change cached entries in place and fall back
 * to a full reload when a name is not cached. updateProbeCache and updateCache end by calling
 * sendConnectionStatustoClient, which picks the payload by server role. The class also records
 * each probe's build number in ProbeDetails and caches the lowest build number found there.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.manageengine.itom.upgrade.handlers.UpgradeManagerUtil;
import com.manageengine.opmanager.virtual.xen.util.XenUtil;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Util Class which provides utilities for Regional Server monitoring.
 * Also provides method(s) for getting DB objects for/from various place(s).
 * Contains one static class object.
 */
public class DistributedNocUtil
{
    /**
     * Statement IDs stay -1 until the constructor registers them on the pool; the query methods
     * fetch statements by these IDs and hand them back in their finally blocks.
     */
    private ConnectionPool pool = null;
    private int idToGetRegionName = -1, idToGetIpAddress = -1, idToGetStatusOfAllRegions =-1;

    private static boolean centralStatus = true;

    /**
     * Holds region name to Probe. updateProbeCache replaces the whole map, and volatile lets other
     * threads see the new reference. updateCache and changeStatus instead change the Probe objects
     * in the current map.
     */
    private volatile Map probeStatus = new HashMap();

    /**
     * Static cache from probe MOID string to its last known build number string, so
     * storeProbeDetailsinDB reads ProbeDetails only the first time it sees a MOID.
     */
    private static java.util.Properties buildProps = new java.util.Properties();

    /**
     * Set from the system property ee.show.error.ui in the constructor, defaulting to true;
     * sendErrMsgtoClient sends nothing when it is false.
     */
    public static boolean showErrorInUI = true;

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager");

    /**
     * Singleton Class
     */
    public DistributedNocUtil()
    {
        // Any exception is printed and the remaining steps are skipped, but the instance is still
        // created, so statement IDs not yet registered stay -1.
        try
        {
            pool = NmsWrapperUtil.getConnectionPool();
            // A device's region is found by matching its ManagedObject.PROBEID to
            // RegionalServerInfo.STARTID.
            String query = "select RegionalServerInfo.NAME from RegionalServerInfo,ManagedObject where ManagedObject.PROBEID=RegionalServerInfo.STARTID and ManagedObject.NAME = ?";
            this.idToGetRegionName = pool.getPreparedStatementID(query);
            query = "select IPADDRESS from TopoObject where NAME = ?";
            this.idToGetIpAddress = pool.getPreparedStatementID(query);
            // Yields one row per server mode for each Region object. SERVERMODE sorts as text, so
            // a region's DR rows come before its PRIMARY and STANDBY rows, and its first row need
            // not be PRIMARY.
            query = "SELECT ManagedObject.Name,fo.STATUS as SERVERSTATUS,ManagedObject.status,fo.ServerMode,fo.PROTOCOL,fo.HOSTNAME,fo.PORTNUMBER FROM ManagedObject INNER JOIN RegionalServerInfo ON ManagedObject.NAME=RegionalServerInfo.NAME INNER JOIN FailoverDetails fo ON ManagedObject.MOID = fo.ID   WHERE ManagedObject.TYPE='Region' ORDER BY SERVERMODE";
            this.idToGetStatusOfAllRegions = pool.getPreparedStatementID(query);


            // Must run after the statements above are registered, because it fetches
            // idToGetStatusOfAllRegions.
            this.updateProbeCache();

            showErrorInUI = Boolean.parseBoolean(System.getProperty("ee.show.error.ui","true"));

        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    private static DistributedNocUtil handle = null;

    /**
     * Synchronized so that concurrent first calls create only one instance through this method.
     */
    public static synchronized DistributedNocUtil getInstance()
    {
        if (handle == null)
        {
            handle = new DistributedNocUtil();
        }
        return handle;
    }

    /**
     * Return IP address of the specified entity.
     *
     * @param moName  Entity name whose IP address is queried. (Name of device in the server database, database of current server)
     *
     * @return Device IP address.
     */
    public String getIpAddressForMOName(String moName)
    {
        String ipAddress = null;
        ResultSet rs = null;
        PreparedStatementWrapper wrapper = null;
        try
        {
            // Binds the name to the registered TopoObject query and reads only the first matching
            // row. The result is null when there is no row or the query throws.
            wrapper = this.pool.fetchPreparedStatement(idToGetIpAddress);
            PreparedStatement stmtToGetIpAddress = wrapper.getPreparedStatement();
            stmtToGetIpAddress.setString(1, moName);
            rs = stmtToGetIpAddress.executeQuery();
            if(rs.next())
            {
                ipAddress = rs.getString("IPADDRESS");
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        finally {
            // Close failures are swallowed, including when the query never ran, so the statement
            // wrapper always goes back to the pool.
            try
            {
                rs.close();
            }
            catch(Exception e){}
            this.pool.returnPreparedStatement(wrapper);
        }
        return ipAddress;
    }

    /**
     * Return name of region, to which the specified Entity is associated.
     *
     * @param moName Entity name whose region is queried. (Name of device in the server database, database of current server)
     *
     * @return Name of region associated to the specified device.
     */
    public String getRegionName(String moName)
    {
        String regionName = null;
        ResultSet rs = null;
        PreparedStatementWrapper wrapper = null;
        try
        {
            // Works like getIpAddressForMOName but runs the region join; returns null if the
            // device has no matching region or on error.
            wrapper = this.pool.fetchPreparedStatement(this.idToGetRegionName);
            PreparedStatement stmtToGetRegionName = wrapper.getPreparedStatement();
            stmtToGetRegionName.setString(1,moName);
            rs = stmtToGetRegionName.executeQuery();
            if(rs.next())
            {
                // Reads by column position because the query selects only RegionalServerInfo.NAME.
                regionName = rs.getString(1);
            }
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch(Exception e){}
            this.pool.returnPreparedStatement(wrapper);
        }
        return regionName;
    }

    /**
     * Set last updated time for specified Regional Server.
     * @param regionID Updated Region's ID.
     * @param time     Time for which the regional Server must be updated.
     */
    public synchronized void setUpdateTime(String regionID, long time)
    {
        // Checks the object out, sets the time and writes it back. The method is synchronized on
        // the instance so two calls here cannot interleave their read and write. A missing object
        // does nothing, and an object that is not a RegionalServerInfo fails the cast, which is
        // caught and printed.
        try
        {
            TopoAPI api = NmsWrapperUtil.getTopoAPI();
            ManagedObject obj = (ManagedObject)api.checkOut(regionID);
            if (obj != null)
            {
                RegionalServerInfo regionalServerObj = (RegionalServerInfo)obj;
                regionalServerObj.setLastUpdateTime(time);
                api.updateObject(regionalServerObj,false,true);
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Returns last updated time stamp for the specified regional server.
     * Gets the last updated time stamp from database.
     * @param regionID  ID of the region whose updated time stamp used to be queried.
     * @return Last updated time stamp.
     */
    public long getUpdateTime(String regionID)
    {
        // Returns 0 when no object has this name or the lookup throws, so callers cannot tell an
        // unknown region from one never updated.
        long updateTime = 0;
        try
        {
            TopoAPI api = NmsWrapperUtil.getTopoAPI();
            ManagedObject obj = (ManagedObject)api.getByName(regionID);
            if (obj != null)
            {
                updateTime = ((RegionalServerInfo) obj).getLastUpdateTime();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return updateTime;
    }

    /**
     * Returns the Probe URL, Probe Name, Probe Moid and Probe Display Name for the specified device to dispatch the request.
     * @param request
     * @return Map contains key-value, ProbeURL, probeName, probeID, probeDisplayName respectively.
     * @throws Exception
     */
    public Map getProbeURLDetails(HttpServletRequest request) throws Exception
    {


        // The map stays empty when the request names no probe, device or entity.
        Map toRet = new HashMap();
        String probeID = null;
        // The first parameter present wins: eeProbeID, then probeID, then ncmProbeId. ncmProbeId
        // holds a probe name that is turned into an ID; for example, probeID=7 with deviceName=x
        // resolves to probe 7.
        if (request.getParameter("eeProbeID") != null)
        {
            probeID = request.getParameter("eeProbeID");
        }
        else if (request.getParameter("probeID") != null)
        {
            probeID = request.getParameter("probeID");
        }
        else if (request.getParameter("ncmProbeId") != null)
        {
            probeID = String.valueOf(OpmeeHandler.getInstance().getProbeIDForProbeName(request.getParameter("ncmProbeId")));
        }
        String deviceName = request.getParameter("deviceName");
        String entityID = request.getParameter("entityID");
        long probeMOID = -1;
        if (probeID != null)
        {
            // A non-numeric ID throws NumberFormatException, which this method passes to the
            // caller.
            probeMOID = Long.parseLong(probeID);
        }
        else if (deviceName != null)
        {
            // Element 1 of the device properties holds the probe MOID.
            String[] deviceProps = OpManagerDBUtil.getInstance().getDeviceProps(deviceName);
            probeMOID = Long.parseLong(deviceProps[1]);
        }
        else if (entityID != null)
        {
            // For an entity ID the device is the Xen master of that entity, and its probe is then
            // looked up like a device name.
            String moName = XenUtil.getInstance().getXenMaster(Long.parseLong(entityID));
            String[] deviceProps = OpManagerDBUtil.getInstance().getDeviceProps(moName);
            probeMOID = Long.parseLong(deviceProps[1]);
        }
        if (probeMOID != -1)
        {

            // The URL comes from RegionalServerHandler, not from this class's cache, while name
            // and display name come from the probe map of OpmeeHandler.
            String probeURL = RegionalServerHandler.getInstance().getProbeURL(probeMOID);
            HashMap probeDetails = OpmeeHandler.getInstance().getProbeMapByProbeID("" + probeMOID);

            String probeName = probeDetails.get("NAME").toString();
            String probeDisplayName = probeDetails.get("DISPLAYNAME").toString();

            toRet.put("ProbeURL",probeURL);
            toRet.put("probeName",probeName);
            toRet.put("probeID",probeMOID);
            toRet.put("probeDisplayName",probeDisplayName);
        }
        return toRet;
    }

    /**
     * Counts cached probes as up or down for the calling user. With no scoping and cached statuses
     * 5, 4 and 2, it returns Up=2 and Down=1.
     */
    public Properties getProbeCount()
    {
        Properties probe = new Properties();
        int up =0,down = 0;
        Set<String> s = this.probeStatus.keySet();

        // The user ID comes from APIUtil for the current call, and scoping is checked per probe
        // inside the loop.
        long userId = APIUtil.getInstance().getUserId();
        UserUtil userUtil = UserUtil.getInstance();
        OpmeeHandler opmeehandler = OpmeeHandler.getInstance();

        for( String key : s )
        {
            if(userUtil.isProbeScopedUser(userId)){
                long probeID = opmeehandler.getProbeIDForProbeName(key);
                // A probe-scoped user's count skips probes they cannot access, so Up plus Down can
                // be less than the cache size.
                if(!userUtil.checkIfUserHasAccessToProbe(userId, probeID)){
                    continue;
                }
            }
            
            Probe curr = (Probe)this.probeStatus.get(key);
            // status 5 and 4 are both counted as up
            if(curr.status == 5 || curr.status == 4)
            {
                up++;
            }
            else
            {
                down++;
            }

        }
        probe.setProperty("Up", Integer.toString(up));
        probe.setProperty("Down", Integer.toString(down));
        return probe;
    }
    
    /**
     * Unlike getProbeCount this applies no user scope. It lists probe IDs, converted from cached
     * names, under up and down; getUserAllowedProbes filters them later.
     */
    public Properties getProbeSpecificStatus()
    {
        Properties probe = new Properties();
        List<String> upList =  new ArrayList<>();
        List<String> downList =  new ArrayList<>();
        Set<String> s = this.probeStatus.keySet();
        for( String key : s )
        {
            Probe curr = (Probe)this.probeStatus.get(key);
            String probeId= String.valueOf(OpmeeHandler.getInstance().getProbeIDForProbeName(key));
            // status 5 and 4 are both counted as up
            if(curr.status == 5 || curr.status == 4)
            {
                upList.add(probeId);
            }
            else
            {
                downList.add(probeId);
            }

        }
        // The lists go in with put rather than setProperty because the values are not strings;
        // propertiesToJSONObject later reads them as map entries.
        probe.put("up",upList);
        probe.put("down",downList);
        return probe;
    }
    
    

    /**
     * Queries the server database to update the stored probe status
     */
    public void updateProbeCache()
    {
        // A new map is filled and swapped in only after every row has been read, so readers keep
        // the previous cache until then, and keep it if the query fails.
        Map newProbeStatus = new HashMap();
        ResultSet rs = null;
        PreparedStatementWrapper wrapper = null;
        try
        {
            // Each row fills one server-mode slot of its region's Probe in the new map.
            wrapper = this.pool.fetchPreparedStatement(this.idToGetStatusOfAllRegions);
            PreparedStatement stmtToGetStaus = wrapper.getPreparedStatement();
            rs =  stmtToGetStaus.executeQuery();
            while(rs.next())
            {
                int curr = rs.getInt("STATUS");
                String name = rs.getString("NAME");
                String state =  rs.getString("SERVERSTATUS");
                String serverMode = rs.getString("SERVERMODE");
                String protocol = rs.getString("PROTOCOL");
                String hostName = rs.getString("HOSTNAME");
                int port = rs.getInt("PORTNUMBER");
                String url = protocol+"://"+hostName+":"+port;
                // The Probe is created from the first row seen for the region and takes that row's
                // ManagedObject status; later rows for the same region reuse it and only fill
                // their slot.
                Probe cur = newProbeStatus.containsKey(name) ? (Probe)newProbeStatus.get(name) : new Probe(curr) ;
                // Slot messages are always empty strings in this cache.
                String message = "";
                // A mode outside the four handled values fills no slot, but the Probe is still
                // stored below.
                if(serverMode.equals("PRIMARY"))
                {
                    cur.primary = new ServerMode(message,state,url);
                }
                else if(serverMode.equals("STANDBY"))
                {
                    if(newProbeStatus.containsKey(name))
                    {
                        cur = (Probe)newProbeStatus.get(name);
                    }
                    cur.standBy = new ServerMode(message,state,url);
                }
                else if (serverMode.equals("DR_PRIMARY"))
                {
                    if(newProbeStatus.containsKey(name))
                    {
                        cur = (Probe)newProbeStatus.get(name);
                    }
                    cur.drPrimary = new ServerMode(message,state,url);
                }
                else if(serverMode.equals("DR_STANDBY"))
                {
                    if(newProbeStatus.containsKey(name))
                    {
                        cur = (Probe)newProbeStatus.get(name);
                    }
                    cur.drStandBy = new ServerMode(message,state,url);
                }
                newProbeStatus.put(name, cur); // Overwriting the older values
            }
            // The new map becomes visible, and the status is pushed to clients, only after all
            // rows are read without error.
            this.probeStatus = newProbeStatus;
            this.sendConnectionStatustoClient();
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch(Exception e){}
            this.pool.returnPreparedStatement(wrapper);
        }
        // Runs after the finally block, so OpmeeHandler reloads its cache even when the query
        // failed.
        OpmeeHandler.getInstance().reInitializeCache();
    }

    /**
     * Method that updates the cache probe status
     * @param status
     * @param name
     * @param state
     * @param serverMode
     */
    public void updateCache(int status, String name, String state, String serverMode)
    {
        // Passes null protocol and host with port 0 so that no URL is built and existing slot URLs
        // are kept.
        this.updateCache(status,name,state,serverMode,null,null,0);
    }

    /**
     * Method that updates the cache probe status along with the probe url if any
     * @param status
     * @param name
     * @param state
     * @param serverMode
     * @param protocol
     * @param hostName
     * @param port
     */
    public void updateCache(int status, String name, String state, String serverMode,String protocol, String hostName, int port)
    {
        String url = null;
        // Only a name already in the cache is changed in place. An unknown name triggers a full
        // reload from the database, and the arguments given here are then not applied.
        if(this.probeStatus.containsKey(name))
        {
            // A URL is built only when protocol, host and a non-zero port are all given; otherwise
            // each slot keeps the URL it already has.
            if(protocol != null && hostName !=null && port !=0)
            {
                url = protocol+"://"+hostName+":"+port;
            }
            Probe curr = (Probe)this.probeStatus.get(name);
            String message = "";
            // The DR modes update their own slots; every other mode besides PRIMARY updates the
            // standby slot here.
            if(serverMode.equals("PRIMARY"))
            {
                if(curr.primary != null)
                {
                    curr.primary.state = state;
                    curr.primary.message = message;
                    if(url != null)
                    curr.primary.url = url;
                }
                else
                {
                    curr.primary = new ServerMode(message,state,url);
                }
                // A PRIMARY shutdown sets the probe's status to 1 only when there is no standby
                // slot or the standby is also SHUTDOWN. For example, PRIMARY going SHUTDOWN while
                // the standby is RUNNING leaves the status unchanged.
                if("SHUTDOWN".equals(state) && (curr.standBy == null || curr.standBy.state.equals("SHUTDOWN")) )
                {
                    curr.status = 1;
                }
            }
            else if(serverMode.equals("DR_PRIMARY"))
            {
                curr.drPrimary = updateSlot(curr.drPrimary, message, state, url);
            }
            else if(serverMode.equals("DR_STANDBY"))
            {
                curr.drStandBy = updateSlot(curr.drStandBy, message, state, url);
            }
            else
            {
                // Any mode other than PRIMARY, DR_PRIMARY and DR_STANDBY, STANDBY included, lands
                // in the standby slot.
                if(curr.standBy != null)
                {
                    curr.standBy.message = message;
                curr.standBy.state =state;
                    if(url != null)
                    curr.standBy.url = url;
                }
                else
                {
                    curr.standBy = new ServerMode(message,state,url);
                }
                // A standby shutdown sets status 1 only when the probe has no primary slot at all,
                // whatever the primary's state.
                if(curr.primary == null && "SHUTDOWN".equals(state))
                {
                    curr.status =  1;
                }
            }
            // Called only on the in-place path; on the reload path updateProbeCache calls
            // reInitializeCache itself.
            OpmeeHandler.getInstance().reInitializeCache();
        }
        else
        {
            updateProbeCache();
        }
        // Both paths end here, so after a reload the status is sent to clients twice: once by
        // updateProbeCache and once by the call below.
        UpgradeManagerUtil.getInstance().updateFailoverPropertiesCache();
        sendConnectionStatustoClient();
    }

    /** The slot with its message, state and (when given) URL updated, or a new one where the slot is empty. */
    private static ServerMode updateSlot(ServerMode slot, String message, String state, String url) {
        if (slot == null) {
            return new ServerMode(message, state, url);
        }
        slot.message = message;
        slot.state = state;
        if (url != null) {
            slot.url = url;
        }
        return slot;
    }

    /**
     * Returns true only when a cached probe's stored status actually changes. An unknown name
     * reloads the cache and returns false. No client notification is sent from here.
     */
    public boolean changeStatus(int status, String probeName)
    {
        boolean isDiff = false;
        if(this.probeStatus.containsKey(probeName))
        {
            Probe curr = (Probe)this.probeStatus.get(probeName);
            // a probe in status 4 only leaves it for status 5
            if(curr.status == 4 && status!= 5)
            {
                return false;
            }
            if(curr.status != status)
            {
                isDiff = true;
            }
            // The status is written even when unchanged; for example, status 2 changed to 5
            // returns true, and 5 set to 5 returns false.
            curr.status = status;
        }
        else
        {
            updateProbeCache();
        }
        return isDiff;
    }

    public String getCentralStatus()
    {
        // Reads the flag kept by SPPRegionalSession, not this class's own centralStatus field, and
        // returns the localized up or down text.
        return SPPRegionalSession.centralStatus ? NmsUtil.GetString("webclient.widget.up") : NmsUtil.GetString("webclient.widget.down");
    }

    public void sendConnectionStatustoClient()
    {
        try{
            Properties prop = new Properties();
            // Role 1 or a reporting server sends per-probe up and down ID lists. Role 2 or a
            // collector sends only CentralStatus. Any other server broadcasts an empty object
            // under the same key.
            if(NmsUtil.getServerRole() == 1 || NFAEEUtil.getInstance().isReportingServer())
            {
                prop = this.getProbeSpecificStatus();
                // On a central server each session gets a list filtered for its user, so the
                // general broadcast below is skipped by returning early.
                if(NmsUtil.isOPMCentral_OR_OPMPlusCentral)
                {
                    this.sendUserSpecificProbeStatusToClient(prop);
                    return;
                }
            }
            else if(NmsUtil.getServerRole() == 2 || NFAEEUtil.getInstance().isCollectorServer())
            {
                prop.put("CentralStatus", SPPRegionalSession.centralStatus ? NmsUtil.GetString("webclient.widget.up") : NmsUtil.GetString("webclient.widget.down"));
            }
            JSONObject dataObj = this.propertiesToJSONObject(prop);

            JSONObject notifObj = new JSONObject();
            notifObj.put("opm_ShowEnterpriseStatus",dataObj);
            // The same message goes to every connected session without any user filtering.
            PNSProvider.sendToAllConnectedSessions(notifObj.toString());
        }catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Sends each session its own copy of the lists; an error for one session is logged and the
     * loop moves on to the next.
     */
    private void sendUserSpecificProbeStatusToClient(Properties prop){
        for(javax.websocket.Session session: PNSProvider.getAllSessions().values()){
            try {
                HttpSession httpSession = (HttpSession) session.getUserProperties().get("httpSession");
                // The user ID is read from the HTTP session stored on the websocket session; when
                // it is absent, the session receives the unfiltered lists.
                String sessionUserId = (String) httpSession.getAttribute("userId");
                Properties probesProp = null;
                if(sessionUserId != null){
                    probesProp = getUserAllowedProbes(Long.parseLong(sessionUserId), prop);
                } else {
                    probesProp = prop;
                }
                JSONObject dataObj = this.propertiesToJSONObject(probesProp);
                JSONObject notifObj = new JSONObject();
                notifObj.put("opm_ShowEnterpriseStatus", dataObj);
                PNSProvider.sendToSession(session, notifObj.toString());
            }
            catch (Exception e){
                OpManagerLogger.DISTERR.fail("Error while sending the probe status to client for one of the users", e);
            }
        }
    }
    
    /**
     * Expects up and down to hold lists of numeric ID strings, as built by getProbeSpecificStatus.
     * A user without probe scope gets back the same object unchanged.
     */
    public Properties getUserAllowedProbes(Long userId, Properties prop){
        if(UserUtil.getInstance().isProbeScopedUser(userId) == false){
            return prop;
        }
        List<String> upProbesList = (List<String>) prop.get("up");
        List<String> downProbesList = (List<String>) prop.get("down");
        Properties probesProp = new Properties();

        UserUtil userUtil = UserUtil.getInstance();

        // For example, up ["3","9"] for a user who can access only probe 9 becomes ["9"]; down is
        // filtered the same way.
        List<String> allowedUpProbes = upProbesList.stream().filter(probeId -> {
            long longProbeId = Long.parseLong(probeId);
            return userUtil.checkIfUserHasAccessToProbe(userId, longProbeId);
        }).collect(Collectors.toList());

        List<String> allowedDownProbes = downProbesList.stream().filter(probeId -> {
            long longProbeId = Long.parseLong(probeId);
            return userUtil.checkIfUserHasAccessToProbe(userId, longProbeId);
        }).collect(Collectors.toList());

        probesProp.put("up", allowedUpProbes);
        probesProp.put("down", allowedDownProbes);
        return probesProp;
    }

    /**
     * Builds the message once and sends it to every session except those whose HTTP session has
     * userType Customer.
     */
    public void sendErrMsgtoClient(String errMsg)
    {
        try
        {
            if(showErrorInUI)
            {
                Properties prop = new Properties();
                prop.put("errMsg", errMsg);
                JSONObject dataObj = this.propertiesToJSONObject(prop);
                JSONObject notifObj = new JSONObject();
                notifObj.put("opm_ShowEnterpriseErrMsg",dataObj);
                // The try wraps the whole loop, so an exception for one session ends delivery to
                // the sessions after it.
                for(javax.websocket.Session session: PNSProvider.getAllSessions().values())
                {
                    HttpSession httpSession = (HttpSession)session.getUserProperties().get("httpSession");
                    if(httpSession.getAttribute("userType") != null &&
                       httpSession.getAttribute("userType").equals("Customer"))
                    {
                        continue;
                    }
                    PNSProvider.sendToSession(session, notifObj.toString());
                }
            }
        }
        catch(Exception e) {e.printStackTrace();}

        
    }
    
    /**
     * Nests each region's flag map as its own JSON object. For example, {r1={x=true}} becomes
     * {"r1":{"x":true}}, which goes to all sessions under opm_CCSyncStatusUpdate.
     */
    public void sendCCSyncStatusUpdateToClient(Map<String, Map<String, Boolean>> ccSyncStatus)
    {
        try
        {
            JSONObject dataObj = new JSONObject();
            
            // Convert the ccSyncStatus Map to JSON
            for(Map.Entry<String, Map<String, Boolean>> entry : ccSyncStatus.entrySet())
            {
                String regionName = entry.getKey();
                Map<String, Boolean> syncStatus = entry.getValue();
                
                JSONObject regionObj = new JSONObject();
                for(Map.Entry<String, Boolean> statusEntry : syncStatus.entrySet())
                {
                    regionObj.put(statusEntry.getKey(), statusEntry.getValue());
                }
                dataObj.put(regionName, regionObj);
            }
            
            JSONObject notifObj = new JSONObject();
            notifObj.put("opm_CCSyncStatusUpdate", dataObj);
            PNSProvider.sendToAllConnectedSessions(notifObj.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Converts nested Properties recursively into nested JSON objects. Other values, such as the
     * probe ID lists, are passed to put unchanged, with keys turned into strings.
     */
    public JSONObject propertiesToJSONObject (Properties prop) throws Exception
    {
        JSONObject jsonObj = new JSONObject();
        for(Object entry : prop.entrySet())
        {
            Object value = ((Map.Entry)entry).getValue();
            if(value instanceof Properties)
            {
                value = this.propertiesToJSONObject((Properties)value);
            }
            jsonObj.put(((Map.Entry)entry).getKey().toString(),value);
        }
        return jsonObj;
    }

    /**
     * Static, so it works without the instance. On the first call for a MOID, a missing row is
     * inserted with the current build and the later comparison is skipped; an existing row's build
     * is cached instead.
     */
    public static void storeProbeDetailsinDB(String moID){
        boolean checkbuild = true;
        String buildNumber = NmsWrapperUtil.getBuildNumber();
        try{
            if(buildProps.getProperty(moID) == null){
                SelectQuery sq = new SelectQueryImpl(new Table("ProbeDetails"));
                sq.addSelectColumn(new Column("ProbeDetails", "*"));
                sq.setCriteria(new Criteria(new Column("ProbeDetails", "PROBEID"), Long.valueOf(moID), 0));
                DataObject obj = DataAccess.get(sq);
                // A missing row means the probe is new to ProbeDetails, so it is inserted with
                // this server's build number.
                if(obj.isEmpty()){
                    com.adventnet.persistence.Row r = new com.adventnet.persistence.Row("ProbeDetails");
                    r.set("PROBEID", Long.valueOf(moID));
                    r.set("BUILD_NUMBER", Integer.parseInt(buildNumber));
                    obj.addRow(r);
                    DataAccess.add(obj);
                    buildProps.setProperty(moID, buildNumber);
                    checkbuild = false;
                }else{
                    com.adventnet.persistence.Row r = obj.getFirstRow("ProbeDetails");
                    int storedBuildNumber = (int)r.get("BUILD_NUMBER");
                    buildProps.setProperty(moID, String.valueOf(storedBuildNumber));
                }
            }
            // A cached build lower than the current one updates the row. For example, stored 120
            // and current 125 write 125 to both the table and the cache, and an equal or higher
            // stored value is left as it is.
            if(checkbuild){
                int storedBuildNumber = Integer.parseInt(buildProps.getProperty(moID));
                int currentBuildNumber = Integer.parseInt(buildNumber);
                if(storedBuildNumber < currentBuildNumber){
                    SelectQuery sq = new SelectQueryImpl(new Table("ProbeDetails"));
                    sq.addSelectColumn(new Column("ProbeDetails", "*"));
                    sq.setCriteria(new Criteria(new Column("ProbeDetails", "PROBEID"), Long.valueOf(moID), 0));
                    DataObject obj = DataAccess.get(sq);
                    com.adventnet.persistence.Row r = obj.getFirstRow("ProbeDetails");
                    r.set("BUILD_NUMBER", currentBuildNumber);
                    obj.updateRow(r);
                    DataAccess.update(obj);
                    buildProps.setProperty(moID, buildNumber);
                }

            }
        }catch(Exception e){
            // On failure the cache is not updated for this MOID, so the next call repeats the
            // lookup.
            OpManagerLogger.DISTERR.fail("Error while adding the MOID "+ moID+" for buid number "+buildNumber, e);
        }
    }
    
    /**
     * Only status 5 counts as up here, while getProbeCount also counts 4. A name missing from the
     * cache gives false without a reload.
     */
    public boolean isProbeUp(String regionName)
    {
        if(this.probeStatus == null || !this.probeStatus.containsKey(regionName))
        {
            OpManagerLogger.DISTERR.fail("Probe status cache stored is not intialized", null);
            return false;
        }
        return ((Probe)this.probeStatus.get(regionName)).status == 5;
    }
    
    /**
     * Turns the probe ID into its name, then reads the cache. On a miss it reloads once and
     * retries, and it returns null if the name is still missing or an error occurs.
     */
    public String getProbeURL(String probeid)
    {
        try
        {                        
            String regionName =  OpmeeHandler.getInstance().getProbeName(probeid);
            Probe p = (Probe)this.probeStatus.get(regionName);
            if(p == null)
            {
                this.updateProbeCache();
                p = (Probe)this.probeStatus.get(regionName);
            }
            
            if(p == null)
            {
                OpManagerLogger.DISTERR.fail("Probe status cache stored is not intialized", null);
                return null;
            }
            // The choice among the probe's server-mode URLs is left to Probe.getActiveProbeUrl.
            return p.getActiveProbeUrl();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Addresses already seen by getProbeVersion; the list only grows, one entry per distinct
     * address.
     */
    private List remoteAddrList = new ArrayList();
    /**
     * Shared by getMinimumProbeVersion and getProbeVersion, so a refresh by either one is seen by
     * both.
     */
    private long minBuildNumber = 0l;
    /**
     * Starts at 0, so the first getMinimumProbeVersion call always queries.
     */
    private long lastQueriedTime = 0L;
    private final long tenMinutes = 10*60*1000L;
    
    public long getMinimumProbeVersion()
    {
        // Requeries only when more than ten minutes have passed; a call 300000 ms after the last
        // query reuses the cached value.
        if( (System.currentTimeMillis() - lastQueriedTime) > tenMinutes)
        {
            minBuildNumber = this.getPatchVersionForSUM();
            lastQueriedTime = System.currentTimeMillis();
        }
       return minBuildNumber;
    }
    
    public long getProbeVersion(String remoteAddr)
    {
        // A new address forces a fresh query but does not reset lastQueriedTime, so the ten-minute
        // timer is unaffected.
        if(!remoteAddrList.contains(remoteAddr)){
            remoteAddrList.add(remoteAddr);
            minBuildNumber = this.getPatchVersionForSUM();
        }
        return minBuildNumber;
    }
    
    /**
     * Returns the lowest build number in ProbeDetails. On an empty table MIN is NULL and getLong
     * gives 0, so the server's own build is used instead. Any failure returns 0, which
     * getMinimumProbeVersion then keeps for ten minutes.
     */
    private long getPatchVersionForSUM()
    {
        long minBuildNo = 0l;
        ResultSet rs = null;
        String query = "SELECT MIN(BUILD_NUMBER) FROM ProbeDetails";
        try{
            rs = this.pool.executeQueryStmt(query);
            if (rs.next())
            {
                minBuildNo = rs.getLong(1);
            }
            minBuildNo = minBuildNo == 0l ? Long.parseLong(NmsWrapperUtil.getBuildNumber()) : minBuildNo;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return minBuildNo;        
    }
}
