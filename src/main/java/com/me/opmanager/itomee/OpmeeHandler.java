/*
 * Keeps an in-memory copy of region probes and customers read from the database, and answers
 * lookups between probe IDs, probe names, display names, site IDs and customer IDs. getInstance
 * builds one shared instance whose constructor loads both tables, and reInitializeCache reloads
 * them and tells connected sessions to refresh. Each load fills new maps and only then swaps them
 * into the fields, so readers see either the old maps or the new ones. Several lookups filter
 * probes by the current user's allowed probe IDs, and the join builders return SQL fragments that
 * pull probe or customer names into other queries.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.itom.framework.usermgmnt.CurrentUserDetails;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.itom.upgrade.handlers.UpgradeManagerUtil;
import com.manageengine.server.pns.PNSProvider;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class OpmeeHandler {

    /**
     * Probe ID string to a detail HashMap (NAME, DISPLAYNAME, PROBEID, SITEID, STATUS, STATUSINT,
     * ISWINDOWS, IPADDRESS, TIMEZONE), iterated in the query's display-name order.
     */
    private Map probes = null;
    /**
     * Site ID to probe ID. If two probe rows share a site ID, the row read last wins.
     */
    private ConcurrentHashMap customerVsProbeID = null;
    /**
     * Customer ID to a detail HashMap read from CustomerInfo. It is only assigned once the
     * customer query has been read to the end.
     */
    private ConcurrentHashMap customers = null;
    /**
     * Reverse of customerVsProbeID: probe ID to site ID, both kept as strings.
     */
    private ConcurrentHashMap probeIDvsCustomerID = null;

    private static OpmeeHandler opmeeHandle = null;

    private OpmeeHandler() {
        doInitialize();
    }

    /**
     * Synchronized so that concurrent first calls create one instance. The first caller also pays
     * for the database load in the constructor.
     */
    public static synchronized OpmeeHandler getInstance() {
        if (opmeeHandle == null) {
            opmeeHandle = new OpmeeHandler();
        }
        return opmeeHandle;
    }

    /**
     * The client push runs after the reload, so a session that re-reads probe data in response
     * finds the new maps.
     */
    public void reInitializeCache() {
        doInitialize();
        doRefreshClientData();
        UpgradeManagerUtil.getInstance().updateFailoverPropertiesCache();//fo cache
    }
    
    /**
     * Sends {"refreshProbeDetails":{}} to every connected session, but only when one of the two
     * edition flags is set. Failures are printed and swallowed.
     */
    public void doRefreshClientData() {
        try {
            if (NmsUtil.isNCMEE || NmsUtil.isOPMEE_OR_OPMPlusEE) {
                JSONObject dataObj = new JSONObject();
                JSONObject refreshProbeObj = new JSONObject();
                dataObj.put("refreshProbeDetails", refreshProbeObj);
                PNSProvider.sendToAllConnectedSessions(dataObj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads probes first and customers second. The probe maps are swapped in before the customer
     * query runs, so a failure there leaves new probe maps next to the previous customer map.
     */
    private void doInitialize() {
        ResultSet rs = null;
        try {
            // The inner join leaves out regions that have no RegionalServerInfo row. LOWER gives
            // case-insensitive ordering, for example "alpha", "Beta", "gamma".
            String query = "SELECT mo.NAME,mo.DISPLAYNAME,mo.PROBEID,mo.SITEID,mo.STATUS,rsi.OSNAME,rsi.IPADDRESS,rsi.TIMEZONE FROM ManagedObject mo inner join RegionalServerInfo rsi on mo.name =  rsi.name WHERE TYPE='Region' order by LOWER(mo.DISPLAYNAME) ASC";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            // LinkedHashMap keeps the row order from the query. The synchronized wrapper guards
            // single calls such as get and put.
            Map newProbes = Collections.synchronizedMap(new LinkedHashMap());
            ConcurrentHashMap newCustomerVsProbeID = new ConcurrentHashMap();
            ConcurrentHashMap newProbeIDvsCustomerID = new ConcurrentHashMap();
            while (rs.next()) {
                String name = rs.getString("NAME");
                String displayName = rs.getString("DISPLAYNAME");
                String probeID = rs.getString("PROBEID");
                String siteID = rs.getString("SITEID");
                String osName = rs.getString("OSNAME");
                String ipAddress = rs.getString("IPADDRESS");
                String timeZone = rs.getString("TIMEZONE");

                // STATUS 5 becomes true and any other value, for example 2, becomes false. The raw
                // value is kept separately in STATUSINT.
                boolean status = rs.getInt("STATUS") == 5  ? true : false;
                // OSNAME is used without a null check, so a null OS name throws here. The outer
                // catch then stops the load, leaving the previous maps in place and customers
                // unchanged.
                boolean isWindows = osName.toLowerCase().startsWith("win");

                HashMap pDetails = new HashMap();
                pDetails.put("NAME", name);
                pDetails.put("DISPLAYNAME", displayName);
                pDetails.put("PROBEID", probeID);
                pDetails.put("SITEID", siteID);
                pDetails.put("STATUS", status);
                pDetails.put("STATUSINT", rs.getInt("STATUS"));
                pDetails.put("ISWINDOWS", isWindows);
                pDetails.put("IPADDRESS", ipAddress);
                pDetails.put("TIMEZONE", timeZone);
                // A repeated probe ID overwrites the earlier entry while keeping its original
                // position in the LinkedHashMap.
                newProbes.put(probeID, pDetails);
                newCustomerVsProbeID.put(siteID, probeID);
                newProbeIDvsCustomerID.put(probeID, siteID);
            }
            // The fields are assigned only after every row has been read, so an exception in the
            // loop keeps the previous maps.
            probes = newProbes;
            customerVsProbeID = newCustomerVsProbeID;
            probeIDvsCustomerID = newProbeIDvsCustomerID;
            // The first result set is closed here because rs is reused for the customer query, and
            // the finally block only closes the last one.
            try {
                rs.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            String cquery = "SELECT * FROM CustomerInfo";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(cquery));
            // customers stays null until the rows below are read. If the first query fails,
            // getAllCustomers and the customer lookups throw NullPointerException.
            ConcurrentHashMap newCustomers = new ConcurrentHashMap();
            while (rs.next()) {
                String customerID = rs.getString("CUSTOMERID");
                String customerName = rs.getString("CUSTOMERNAME");
                String orgnisation = rs.getString("ORGANISATION");
                String contactPerson = rs.getString("CONTACTPERSON");
                String contactEmail = rs.getString("CONTACTEMAIL");
                HashMap cDetails = new HashMap();
                cDetails.put("CUSTOMERID", customerID);
                cDetails.put("CUSTOMERNAME", customerName);
                cDetails.put("ORGNISATION", orgnisation);
                cDetails.put("CONTACTPERSON", contactPerson);
                cDetails.put("CONTACTEMAIL", contactEmail);
                // A repeated CUSTOMERID replaces the earlier row's details.
                newCustomers.put(customerID, cDetails);
            }
            customers = newCustomers;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Builds a new map and shallow-clones each customer HashMap, so a caller can change the
     * returned maps without changing the cache. The string values themselves are shared.
     */
    public HashMap getAllCustomers() {
        HashMap allCustomers = new HashMap();
        for (Object key : customers.keySet()) {
            HashMap original = (HashMap) customers.get(key);
            allCustomers.put(key, (HashMap) original.clone());
        }
        return allCustomers;
    }

    /**
     * "-1" means no site filter.
     */
    public List getProbeList() {
        return getProbeList("-1");
    }

    /**
     * When user-specific probe access is on and the call comes from a user request, probes are
     * filtered only by the user's allowed IDs and siteID is ignored. Otherwise probes are kept
     * when siteID is "-1" or equals SITEID; for example, "3" keeps the probes with SITEID "3". The
     * list holds the cached detail maps themselves, so changing them changes the cache.
     */
    public List getProbeList(String siteID) {
        boolean checkSiteID = !"-1".equals(siteID);
        List probeList = new ArrayList();
        //Fetch only allowed MUM site for current user
        if (UserUtil.getInstance().userSpecificProbeAccessEnabled() && UserUtil.getInstance().isUserRequest()) {
            List<Long> probeIdsForUser = UserUtil.getInstance().getAllowedProbeIdsForUser(CurrentUserDetails.getCurrentUser().getUserId());

            Iterator iterator = probes.values().iterator();
            while (iterator.hasNext()) {
                HashMap pDetails = (HashMap) iterator.next();
                // PROBEID is parsed to Long because the allowed list holds Long values. A -1 in
                // that list admits every probe.
                Long currProbeId = Long.valueOf((String)pDetails.get("PROBEID"));
                if (probeIdsForUser.contains(-1L) || probeIdsForUser.contains(currProbeId)) {
                    probeList.add(pDetails);
                }
            }
        } else  {
            Iterator iterator = probes.values().iterator();
            while (iterator.hasNext()) {
                HashMap pDetails = (HashMap) iterator.next();
                // A null siteID still sets checkSiteID, and no SITEID equals null, so the result
                // is an empty list.
                if (!checkSiteID || (checkSiteID && ((String) pDetails.get("SITEID")).equals(siteID))) 
                    probeList.add(pDetails);              
            }
        }
        return probeList;
    }

    /**
     * Goes through getProbeList, so the per-user probe filter applies. Any STATUS that is not
     * Boolean.TRUE, including a missing one, counts as down. The name falls back from DISPLAYNAME
     * to NAME to "Unknown Probe".
     */
    public List<String> getDownProbeDisplayNames() {
        List<String> downProbeNames = new ArrayList<String>();

        List probeList = getProbeList();
        if (probeList.isEmpty()) {
            return downProbeNames;
        }

        for (Object probeObj : probeList) {
            if (probeObj == null) {
                continue;
            }
            HashMap probeData = (HashMap) probeObj;

            boolean isProbeUp = Boolean.TRUE.equals(probeData.get("STATUS"));
            if (!isProbeUp) {

                String probeName = (String) probeData.get("DISPLAYNAME");

                if (probeName == null || probeName.trim().isEmpty()) {
                    probeName = (String) probeData.get("NAME");
                }

                downProbeNames.add(probeName == null ? "Unknown Probe" : probeName);
            }
        }

        return downProbeNames;
    }

    /**
     * Returns the cached detail map itself, or null for an unknown ID.
     */
    public HashMap getProbeMapByProbeID(String probeID) {
        return (HashMap) probes.get(probeID);
    }

    public Map<String, String> getCustomerMap() {
        return getCustomerMap("-1");
    }

    /**
     * In the isMSPCentral branch, names come from CustomerInfo and siteID filters by customer ID.
     * In the other branch, each site takes the DISPLAYNAME of its probe, siteID is not used, and
     * probe-scoped users only see sites whose probe ID is in their allowed list. Each call returns
     * a new HashMap.
     */
    public Map<String, String> getCustomerMap(String siteID) {
        Map<String, String> cMap = new HashMap<String, String>();
        boolean checkSiteID = !"-1".equals(siteID);
        HashMap tempMap;
        String probeID;
        String customerID;
        String customerName;
        if (NmsUtil.isMSPCentral){
            Iterator iterator = customers.keySet().iterator();
            while (iterator.hasNext()) {
               customerID = (String) iterator.next();
                customerName = ((HashMap) customers.get(customerID)).get("CUSTOMERNAME").toString();
                if (!checkSiteID || (checkSiteID && customerID.equals(siteID))) {
                    cMap.put(customerID, customerName);
                }
            }
            return cMap;
        }

        List<Long> probeIdsForUser = new ArrayList<Long>();
        boolean isProbeScopeUser = false;
        //user specific site filter
        if(UserUtil.getInstance().isUserRequest() && (isProbeScopeUser = UserUtil.getInstance().isProbeScopedUser(CurrentUserDetails.getCurrentUser().getUserId()))) {
                probeIdsForUser = UserUtil.getInstance().getAllowedProbeIdsForUser(CurrentUserDetails.getCurrentUser().getUserId());        
        }
        Iterator iterator = customerVsProbeID.keySet().iterator();
        while (iterator.hasNext()) {
            customerID = (String) iterator.next();
            probeID = (String) customerVsProbeID.get(customerID);  
            boolean isProbeAllowed = true;              
            if(isProbeScopeUser){
                isProbeAllowed = probeIdsForUser.contains(Long.parseLong(probeID));
            }
            if(isProbeAllowed){
                tempMap = (HashMap) probes.get(probeID);
                customerName = (String) tempMap.get("DISPLAYNAME");
                cMap.put(customerID, customerName); 
            }
            
        }
        return cMap;
    }

    /**
     * Returns the cached customer map itself, or null for an unknown site ID.
     */
    public Map getCustomer(String siteID) {
        return (HashMap) customers.get(siteID);
    }

    /**
     * The long is turned into the string key the maps use; for example, 12 becomes "12".
     */
    public String getProbeIDForCustomerID(long customerID) {
        return (String) customerVsProbeID.get("" + customerID);
    }

    /**
     * Adds a "0" entry labelled with a localized string. getCustomerMap returns a fresh map, so
     * this put does not touch the cache.
     */
    public Map getCustomerMapForWidget() {
        Map cMap = getCustomerMap();
        if (NmsUtil.isMSPCentral) {
            cMap.put("0", NmsUtil.GetString("webclient.settings.customer.all"));
        } else {
            cMap.put("0", NmsUtil.GetString("webclient.mapdata.view.Site"));
        }
        return cMap;
    }

    /**
     * Goes from customer to probe ID, then to the probe details, then to DISPLAYNAME. A customer
     * with no probe gives a null map before the last get.
     */
    public String getCustomerDisplayName(long customerID) {
        HashMap probe = (HashMap) probes.get((String) customerVsProbeID.get("" + customerID));
        return (String) probe.get("DISPLAYNAME");
    }

    /**
     * Names come out in the cache's display-name order. A new Vector is built on each call.
     */
    public Vector getAllProbeNames() {
        Vector names = new Vector();
        Iterator iterator = probes.values().iterator();
        while (iterator.hasNext()) {
            HashMap pDetails = (HashMap) iterator.next();
            names.addElement((String) pDetails.get("NAME"));
        }
        return names;
    }
    
    /**
     * Checks if the probe exists in the current probe list.
     * @param probeId the probe id to check.
     * @return true if the probeId is not null and it is in the list.
     */
    public boolean hasProbe(Long probeId){
        if(probeId == null){
            return false;
        }
        // Keys are strings, so the Long is converted first; for example, 42L looks up "42".
        return probes != null && probes.containsKey(String.valueOf(probeId));
    }

    /**
     * Keys are NAME and values are DISPLAYNAME. For probe-scoped users, probes whose ID is not in
     * the allowed list are skipped.
     */
    public Map getProbeNameVsDisplayName() {
        Map nameVsDisplay = new HashMap();
        //Fetch only allowed probes
        List probeIdsForUser = null;
        if(UserUtil.getInstance().isUserRequest() && UserUtil.getInstance().isProbeScopedUser(CurrentUserDetails.getCurrentUser().getUserId())){
                probeIdsForUser = UserUtil.getInstance().getAllowedProbeIdsForUser(CurrentUserDetails.getCurrentUser().getUserId());
        }
        for (Object probeID : probes.keySet()) {
            if(probeIdsForUser != null && !probeIdsForUser.contains(Long.parseLong((String)probeID))){
                continue;
            }
            HashMap pDetails = (HashMap) probes.get(probeID);
            nameVsDisplay.put(pDetails.get("NAME").toString(), pDetails.get("DISPLAYNAME").toString());
        }
        return nameVsDisplay;
    }

    /**
     * Uses the same per-user filter as getProbeNameVsDisplayName, but the keys are Long probe IDs.
     */
    public Map getProbeIDVsDisplayName() {
        List probeIdsForUser = null;
        if(UserUtil.getInstance().isUserRequest() && UserUtil.getInstance().isProbeScopedUser(CurrentUserDetails.getCurrentUser().getUserId())){
                probeIdsForUser = UserUtil.getInstance().getAllowedProbeIdsForUser(CurrentUserDetails.getCurrentUser().getUserId());
        }
        Map idVsDisplay = new HashMap();
        for (Object probeID : probes.keySet()) {
           if(probeIdsForUser != null && !probeIdsForUser.contains(Long.parseLong((String)probeID))){
                continue;
           }
            HashMap temp = (HashMap) probes.get(probeID);
            idVsDisplay.put(Long.valueOf(probeID.toString()), temp.get("DISPLAYNAME"));
        }
        return idVsDisplay;
    }

    /**
     * The long argument is boxed to Long, so it matches the Long keys. The result is null when the
     * probe is missing or not allowed for the user.
     */
    public String getProbeDisplayName(long probeID) {
        return (String) getProbeIDVsDisplayName().get(probeID);
    }

    public String getProbeDisplayName(String probeName) {
        Map toRet = getProbeNameVsDisplayName();
        return (String) toRet.get(probeName);
    }

    /**
     * An unknown probe gives a null site ID, which makes parseLong throw NumberFormatException.
     * That exception is caught and 0 is returned.
     */
    public long getCustomerIDForProbe(long probeID) {
        long customerIDForProbe = 0;
        try {
            customerIDForProbe = Long.parseLong((String) probeIDvsCustomerID.get(new String("" + probeID)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return customerIDForProbe;
    }

    /**
     * Linear scan on NAME that returns the first match in cache order, or 0 when nothing matches.
     */
    public long getProbeIDForProbeName(String probeName) {
        long probeIDForProbeName = 0;
        for (Object probeID : probes.keySet()) {
            HashMap temp = (HashMap) probes.get(probeID);
            if (((String) temp.get("NAME")).equals(probeName)) {
                probeIDForProbeName = Long.parseLong((String) temp.get("PROBEID"));
                break;
            }
        }
        return probeIDForProbeName;
    }
    
    /**
     * Returns null when no probe has that NAME.
     */
    public String getProbeTimeZone(String probeName) {
        String timeZone = null;
        for (Object probeID : probes.keySet()) {
            HashMap temp = (HashMap) probes.get(probeID);
            if (((String) temp.get("NAME")).equals(probeName)) {
                timeZone = (String) temp.get("TIMEZONE");
                break;
            }
        }
        return timeZone;
    }

    /**
     * Returns the matching probe's SITEID as a long, or 0 when no probe has that NAME.
     */
    public long getSiteIDForProbeName(String probeName) {
        long probeIDForProbeName = 0;
        for (Object probeID : probes.keySet()) {
            HashMap temp = (HashMap) probes.get(probeID);
            if (((String) temp.get("NAME")).equals(probeName)) {
                probeIDForProbeName = Long.parseLong((String) temp.get("SITEID"));
                break;
            }
        }
        return probeIDForProbeName;
    }

    public String getProbeName(String probeID) {
        String probeName = null;
        if (probes.containsKey(probeID)) {
            HashMap probe = (HashMap) probes.get(probeID);
            return (String) probe.get("NAME");
        }
        return probeName;
    }

    /**
     * An unknown name gives probe ID 0, and the lookup on "0" then also gives 0 unless a probe
     * with ID 0 is cached.
     */
    public long getCustomerIDVsProbeName(String probeName) {
        long probe_id = getProbeIDForProbeName(probeName);
        return getCustomerIDForProbe(probe_id);
    }

    /**
     * Rebuilds the full name Vector and checks it with equals, so matching is exact and
     * case-sensitive.
     */
    public boolean isValidRegion(String region) {
        Vector regions = getAllProbeNames();
        if (regions.contains(region)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a copy of the current customer IDs, not a view of the map.
     */
    public List<String> getAllCustomerIDs() {
        List<String> customerIDs = new ArrayList<String>();
        Iterator iterator = customers.keySet().iterator();
        while (iterator.hasNext()) {
            customerIDs.add((String) iterator.next());
        }
        return customerIDs;
    }
    
     /**
     * To get the Probe Join Condition
     * @param aliasColumn the alias column to join with ProbeDetails.SITEID
     * @param fetchCustomerForMSP true to fetch Customer detials for MSP
     * @param leftJoinNeeded true to fetch LEFT JOIN condition
     * @param secondCriteriaAliasColumn the second alias column to join with PROBEDETAILS.PROBEID
     * @return Probe Join Condition
     */
    public String getProbeJoin(String aliasColumn, boolean fetchCustomerForMSP, boolean leftJoinNeeded, String secondCriteriaAliasColumn) {
        // With MSP customers and a second alias, it joins regions on both SITEID and PROBEID, as a
        // LEFT or INNER join. With MSP customers and no second alias, it inner-joins CustomerInfo
        // and uses CUSTOMERNAME for both name columns. Otherwise it inner-joins regions on SITEID.
        // For example, getProbeJoin("a.SITEID") ends with "ON ProbeDetails.SITEID=a.SITEID ".
        // leftJoinNeeded only matters in the first case, and the aliases are pasted into the text
        // as given.
        if(fetchCustomerForMSP && NmsUtil.isMSPCentral) { 
            if(secondCriteriaAliasColumn != null) {
                if(leftJoinNeeded) {               
                    return "LEFT JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS" +
                    " ON PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+secondCriteriaAliasColumn+" ";
                }
                return "INNER JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS"+
                        " ON PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+secondCriteriaAliasColumn+" ";
            }
            return " INNER JOIN (SELECT CUSTOMERNAME as PROBENAME, CUSTOMERNAME as PROBEDISPLAYNAME,CUSTOMERID AS SITEID FROM CustomerInfo) as ProbeDetails" +
                    " ON ProbeDetails.SITEID="+aliasColumn+" ";
        }
        return " INNER JOIN (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails" +
                " ON ProbeDetails.SITEID="+aliasColumn+" ";
    }
    
    /**
     * To get the Probe Join Condition
     * @param aliasColumn the alias column to join with ProbeDetails.SITEID
     * @param fetchCustomerForMSP true to fetch Customer detials for MSP
     * @param leftJoinNeeded true to fetch LEFT JOIN condition
     * @param secondCriteriaAliasColumn the second alias column to join with PROBEDETAILS.PROBEID
     * @return Probe Join Condition
     */
    public String getAlertProbeJoin(String aliasColumn, boolean fetchCustomerForMSP, boolean leftJoinNeeded, String secondCriteriaAliasColumn) {
        // Same shapes as getProbeJoin, except that the two fallback joins are LEFT JOINs. This
        // keeps rows that have no matching probe or customer, with null probe columns.
        if(fetchCustomerForMSP && NmsUtil.isMSPCentral) {
            if(secondCriteriaAliasColumn != null) {
                if(leftJoinNeeded) {
                    return "LEFT JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS" +
                    " ON PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+secondCriteriaAliasColumn+" ";
                }
                return "INNER JOIN (SELECT NAME AS PROBENAME, DISPLAYNAME AS PROBEDISPLAYNAME, MOID AS PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region') as PROBEDETAILS"+
                        " ON PROBEDETAILS.SITEID = "+aliasColumn+" AND PROBEDETAILS.PROBEID = "+secondCriteriaAliasColumn+" ";
            }
            return " LEFT JOIN (SELECT CUSTOMERNAME as PROBENAME, CUSTOMERNAME as PROBEDISPLAYNAME,CUSTOMERID AS SITEID FROM CustomerInfo) as ProbeDetails" +
                    " ON ProbeDetails.SITEID="+aliasColumn+" ";
        }
        return " LEFT JOIN (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails" +
                " ON ProbeDetails.SITEID="+aliasColumn+" ";
    }
    
    /**
     * Plain region join with no MSP customer handling.
     */
    public String getProbeJoin(String aliasColumn) {
        return getProbeJoin(aliasColumn, false);
    }

    public String getProbeJoin(String aliasCoumn, boolean fetchCustomerForMSP) {
        return getProbeJoin(aliasCoumn, fetchCustomerForMSP, false, null);
    }
    
    /**
     * Matches on NAME and then compares SITEID numerically. A SITEID that does not parse,
     * including one that String.valueOf turns into "null", throws inside the loop and ends the
     * search with false.
     */
    public boolean isProbeExistForCustomer(Long customerID,String probeName)
    {
        if(customerID == null || probeName == null){
            return false;
        }
        try{
            for(Object id : probes.keySet()){
                HashMap map = (HashMap)probes.get(id);
                String name = String.valueOf(map.get("NAME"));
                String siteID = String.valueOf(map.get("SITEID"));

                if(probeName.equals(name)) {
                    long custID = Long.valueOf(siteID);
                    if(custID == customerID.longValue()){
                        return true;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return false;
    }
    
    /**
     * Changes the cached map in place but leaves STATUSINT as it was. An unknown name leads to
     * probe ID 0 and a null map, and the resulting exception is only printed.
     */
    public void updateProbeStatusCache(String probeName,boolean status) {
        try {            
            long probeId = getProbeIDForProbeName(probeName);
            HashMap probeDetails = (HashMap) probes.get(String.valueOf(probeId));
            probeDetails.put("STATUS", status);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Keeps STATUS and STATUSINT consistent; for example, 5 sets true and 5, and 3 sets false and
     * 3.
     */
    public void updateProbeStatusCache(String probeName,int statusInt) {
        try {            
            long probeId = getProbeIDForProbeName(probeName);
            HashMap probeDetails = (HashMap) probes.get(String.valueOf(probeId));
            probeDetails.put("STATUS", statusInt == 5 ? true : false);
            probeDetails.put("STATUSINT", statusInt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The lookup has no catch, so an unknown name, which resolves to ID 0 and a null map, throws
     * NullPointerException to the caller.
     */
    public boolean isWindowsProbe(String probeName)
    {
        long probeID = getProbeIDForProbeName(probeName);
        HashMap pDetails=(HashMap) probes.get(""+probeID);
        return (Boolean) pDetails.get("ISWINDOWS");
    }
    
    /**
     * Returns a read-only view of the cached map, so later updateProbeStatusCache changes show
     * through it. A null probeName throws on equals.
     */
    public Map getProbeMapByProbeName(String probeName) {
        for (HashMap pDetails : (Collection<HashMap>) probes.values()) {
            String name = String.valueOf(pDetails.get("NAME"));
            if (probeName.equals(name)) {
                return Collections.unmodifiableMap(pDetails);
            }
        }
        return null;
    }

    /**
     * Both IDs are compared as strings, so "7" matches SITEID "7" but not "07".
     */
    public boolean isProbeDisplayNameExistForCustomer(String customerID, String displayName) {
        if (customerID == null || displayName == null) {
            return false;
        }
        try {
            for (Object id : probes.keySet()) {
                HashMap pDetails = (HashMap) probes.get(id);
                String name = String.valueOf(pDetails.get("DISPLAYNAME"));
                String custID = String.valueOf(pDetails.get("SITEID"));
                if (displayName.equals(name)) {
                    if (customerID.equals(custID)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    
    /**
     * The local list hides the probes field. Because it goes through getProbeList, the user-access
     * branch there can ignore customerID.
     */
    public List<String> getProbeNameList(String customerID) {
        List<HashMap> probes = getProbeList(customerID);
        List<String> names = new ArrayList<String>();
        for (HashMap probe : probes) {
            names.add((String) probe.get("NAME"));
        }
        return names;
    }
    
    /**
     * Returns the first probe in cache order with that DISPLAYNAME. The customer overload below
     * narrows the search when display names repeat across customers.
     */
    public String getProbeNameFromDisplayName(String probeDisplayName) {
        String probeName = null;
        for (Object probeID : probes.keySet()) {
            HashMap temp = (HashMap) probes.get(probeID);
            if (temp.get("DISPLAYNAME").equals(probeDisplayName)) {
                probeName = (String) temp.get("NAME");
                break;
            }
        }
        return probeName;
    }


    /**
     * Returns "" for an unknown customer, because the exception from the null map is caught.
     */
    public String getCustomerName(String customerID) {
        String customerName = "";
        try {
            customerName = ((HashMap) customers.get(customerID)).get("CUSTOMERNAME").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customerName;
    }

    /**
     * First resolves the customer ID by exact name, then looks for a probe with both that
     * DISPLAYNAME and that SITEID.
     */
    public String getProbeNameFromDisplayName(String customerName, String displayName) {
        String customerID = getCustomerIdFromCustomerName(customerName);
        if (customerID == null || displayName == null) {
            return null;
        }
        try {
            for (Object id : probes.values()) {
                Map pDetails = (Map) id;
                String name = String.valueOf(pDetails.get("DISPLAYNAME"));
                String custID = String.valueOf(pDetails.get("SITEID"));
                if (displayName.equals(name)) {
                    if (customerID.equals(custID)) {
                        return String.valueOf(pDetails.get("NAME"));
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Returns the first customer whose CUSTOMERNAME matches exactly, or null for an empty, null or
     * unknown name.
     */
    public String getCustomerIdFromCustomerName(String customerName) {
        if (customerName == null || "".equals(customerName)) {
            return null;
        }                
        try {
            for (Object id : customers.values()) {
                Map customer = (Map) id;
                String name = String.valueOf(customer.get("CUSTOMERNAME"));
                if (customerName.equals(name)) {
                    return String.valueOf(customer.get("CUSTOMERID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Returns the live key set of the map held right now. After a reload swaps in a new map, this
     * set still reflects the old one.
     */
    public Set getAllProbeIds() {
        return probes.keySet();
    }
}
