/*
 * Packs and applies the CONFIGURATIONS sync type, where only the MonitoringIntervals configuration
 * carries data. The sending side packs every category's poll-enabled flag and poll interval into a
 * map, and the receiving side hands that map to StatusPollUtil to save. Add and update build the
 * same payload, always tagged as an UPDATE operation, and delete returns no data. initiateSync
 * replays to one probe each configuration marked true in CCHandler's default sync map, and
 * isAuthorizedRequest gates requests by configuration UID.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeValidationData;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.category.CategoryObject;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.utils.StatusPollUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ConfigurationCCImpl extends AbstractCCManager {
    private APIUtil util = null;

    public ConfigurationCCImpl() {
        util = APIUtil.getInstance();
    }

    @Override
    Object getAddData(Map<String,Object> params) throws Exception {
        // Add reuses the update payload, so a probe receives operation UPDATE for both.
        return getUpdateData(params);
    }

    @Override
    Object getUpdateData(Map<String,Object> params) throws Exception {
        String name = (String)params.get(CCMConstants.CONFIGURATIONUID);
        Map<String,Object> props = getConfigurationProperties(name, String.valueOf(params.getOrDefault("configurationType", "dummy"))); //No I18N
        // These metadata keys are put after the configuration-specific entries, so they overwrite
        // any entry of the same name. processCentralRequest reads configurationUID from this map.
        props.put("operation", "UPDATE"); //No I18N
        props.put("configurationType", "CONFIGURATIONS"); //No I18N
        props.put("configurationUID",name); //No I18N
        props.put("OPMUsername",params.get("OPMUsername")); //No I18N
        props.put("IPAddress",params.get("IPAddress")); //No I18N
        // Outside an API request (the initial sync at probe connect) there are no thread properties:
        // the user is then "System", as in the other managers.
        String user = APIThreadLocal.get() != null ? ((Properties)APIThreadLocal.get()).getProperty("USERNAME") : "System"; //No I18N
        props.put("UserDetails", user);
        return props;
    }

    @Override
    Object getDeleteData(Map<String,Object> params) {
        return null;
    }

    private Map<String, Object> getConfigurationProperties(String name, String configurationType) {
        
        Map<String, Object> props = new HashMap<String,Object>();        
        setConfigurationName(name);
        
        // Only the name MonitoringIntervals adds entries; any other name returns an empty map,
        // leaving the payload with the metadata alone. A null name throws NullPointerException
        // from the string switch.
        switch(name) {
            case "MonitoringIntervals" :
                Map statusPollDtls = getStatusPollDetails();
                props.put("statusPollData",statusPollDtls); //No I18N
                props.put("ConfigurationUID",name);
            break;
        }
        return props;
    }
    
    private Map getStatusPollDetails() {
        // LinkedHashMap keeps the categories in the order CategoryHandler returns them. Each value
        // holds MONITOR as "true" or "false" and INTERVAL as the poll interval divided by 60, so
        // 300 becomes "5".
        Map<String,Properties> cateMap = new LinkedHashMap();
        try {
            CategoryObject cateObj = null;
            Properties prop = null;
            for (Iterator it = CategoryHandler.getInstance().getAllCategoriesInfo().iterator(); it.hasNext();) {
                cateObj = (CategoryObject) it.next();
                String categoryName = cateObj.getName();
                prop = new Properties();
                prop.setProperty("MONITOR", String.valueOf(cateObj.getIsPollEnabled()));
                prop.setProperty("INTERVAL", String.valueOf(cateObj.getPollInterval()/60));
                cateMap.put(categoryName, prop);
            }            
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return cateMap;
    }

    @Override
    public void processCentralRequest(Object object) {
        // The UID is stored first so getAuditModule can read it. Any UID other than
        // MonitoringIntervals is accepted and then ignored.
        String configurationUID = (String)((Map)object).get("configurationUID"); //No I18N
        setConfigurationUID(configurationUID);
        try{  
            switch(configurationUID) {
                case "MonitoringIntervals" : 
                    setStatusPollDetails((Map)((Map)object).get("statusPollData"));
                    break;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    private void setStatusPollDetails(Map<String,Properties> statusPollData) {
        try {
            StatusPollUtil.saveStatusPollDetails(statusPollData);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isAuthorizedRequest(ScopeValidationData scopeData, HttpServletRequest request) {
        Long userID = scopeData.getUserId();
        String identifier = request.getParameter("identifiers"); //No I18N
        String configUID;
        // identifiers is a JSON object parameter, for example
        // {"CONFIGURATIONUID":"MonitoringIntervals"}. When it parses to a non-empty map, the UID
        // is read under the upper-case CONFIGURATIONUID key; otherwise it comes from the
        // configurationUID parameter. Malformed JSON denies the request.
        if(identifier != null && !identifier.isEmpty()) {
            try {
                Map identifiers = APIUtil.getInstance().JSONObjectToMap(new JSONObject(identifier));
                configUID = (identifiers != null && !identifiers.isEmpty()) ? (String) identifiers.get(CCMConstants.CONFIGURATIONUID): request.getParameter("configurationUID"); //No I18N
            } catch (Exception e) { 
                OpManagerLogger.DISTERR.fail("Error parsing identifiers in ConfigurationCCImpl : " + e.getMessage(), e); //No I18N
                return false;
            }
        } else {
            configUID = request.getParameter("configurationUID"); //No I18N
        }
        Set<String> permission = ITOMAAAUtil.getPermissionsForUser(userID);
        // Only MonitoringIntervals can pass, and only for a user who holds configurationWrite
        // without restrictedCustomerAccess; every other UID returns false.
        switch(configUID) {
            case "MonitoringIntervals" :
                if(permission.contains("configurationWrite") && !permission.contains("restrictedCustomerAccess")) {
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void initiateSync(String probeName) {
        OpManagerLogger.DISTOUT.log("ConfigurationCCImpl :: initiateSync :: Going to initiate configuration sync for probe: " + probeName, 3); //No I18N
        try {
            CCHandler ccHandler = CCHandler.getInstance();
            // Keys are configuration UIDs and values say whether each one syncs by default. Every
            // key mapped to true becomes its own add request, addressed to this probe alone.
            Map<String, Boolean> syncMap = ccHandler.defaultSyncConfigMap.get("CONFIGURATIONS"); //No I18N
            OpManagerLogger.DISTOUT.log("ConfigurationCCImpl :: initiateSync :: Sync map for CONFIGURATION : " + syncMap, 3); //No I18N
            for (Object configObj : syncMap.keySet()) {
                String configType = (String) configObj;
                boolean syncStatus = syncMap.get(configType);
                if (syncStatus) {
                    Map<String, Object> identifiers = new HashMap<String,Object>();
                    identifiers.put(CCMConstants.CONFIGURATIONUID, configType);
                    OpManagerLogger.DISTOUT.log("ConfigurationCCImpl :: initiateSync :: Syncing configuration: " + configType + " for probe: " + probeName, 3); //No I18N
                    ccHandler.processRequest("CONFIGURATIONS", CCMConstants.ADD, new String[] {probeName}, identifiers); //No I18N
                }

            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occurred while initiating configuration sync for probe: " + probeName + " - " + e.getMessage(), e); //No I18N
        }
        OpManagerLogger.DISTOUT.log("ConfigurationCCImpl :: initiateSync :: Successfully initiated configuration sync for probe: " + probeName, 3); //No I18N
    }

    @Override
    public String getAuditModule() {
        String configUID = getConfigurationUID();
        // Both branches return the same audit key, so every configuration UID is audited under it.
        switch(configUID) {
            case "MonitoringIntervals" :
                return "webclient.audit.updatesyssettings";
            default :
                return "webclient.audit.updatesyssettings";
        }
    }
}
