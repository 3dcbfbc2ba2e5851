/*
 * Packages rule engine profiles (discovery rule templates with their criteria and actions) into
 * maps for transfer, and applies such maps on the receiving side. On the sending side, getAddData
 * and getUpdateData both go through getRuleEngineDataForTransfer, which reads the template from
 * RuleAPI and serializes its rules and actions into a JSON string via
 * buildRuleActionJSONForTransfer. getDeleteData builds a smaller map. On the receiving side,
 * processCentralRequest dispatches on the "operation" value: status change, delete, or
 * delete-then-add. The add path strips Windows-only actions through filterActionsForLocalOS before
 * calling RuleAPI.addRuleEngine, and each outcome is reported back with sendResponseToCentral.
 * pushStatusChangeToProbes and initiateSync start pushes; they set the inherited configuration
 * name, type, UID and probe state on this instance before sending.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeValidationData;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.server.re.actions.ActionTypes;
import com.manageengine.opmanager.server.re.rules.RuleAPI;
import com.manageengine.opmanager.server.re.rules.RuleTypes;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each getter and push method overwrites inherited per-instance state, such as the configuration
 * name and UID. Calls that run concurrently on one instance can therefore interleave those values.
 */
public class RuleEngineCCImpl extends AbstractCCManager {
    private static final String MODULE_NAME = "webclient.admin.ruleengine.configpush";
    private APIUtil util = null;

    public RuleEngineCCImpl() {
        this.util = APIUtil.getInstance();
    }

    /**
     * Returns RuleEngine data for central mode add/sync operations.
     * @param params Map containing "CONFIGURATIONUID" (DTID)
     * @return Map with all fields required for remote addRuleEngine
     */
    @Override
    Object getAddData(Map<String, Object> params) throws Exception {
        // String.valueOf turns a missing key into the text "null" rather than a null reference, so
        // the lookup receives that string.
        String dtId = String.valueOf(params.get("CONFIGURATIONUID"));
        // Add and update build the same payload; only the operation label differs.
        return getRuleEngineDataForTransfer(dtId, "add", params);
    }

    /**
     * Returns RuleEngine data for central mode update operations.
     * @param params Map containing "CONFIGURATIONUID" (DTID)
     * @return Map with all fields required for remote addRuleEngine
     */
    @Override
    Object getUpdateData(Map<String, Object> params) throws Exception {
        String dtId = String.valueOf(params.get("CONFIGURATIONUID"));
        return getRuleEngineDataForTransfer(dtId, "update", params);
    }

    /**
     * Returns delete data for RuleEngine; the template name is looked up when available.
     * @param params Map containing "CONFIGURATIONUID" (DTID)
     */
    @Override
    Object getDeleteData(Map<String, Object> params) {
        Map<String, Object> data = new HashMap<String, Object>();
        String dtId = String.valueOf(params.get("CONFIGURATIONUID"));
        data.put("configurationUID", dtId);
        data.put("operation", "delete");
        data.put("configurationType", "RULEENGINE");
        // This fallback name is what gets sent if the lookup fails or finds nothing. For example,
        // DTID 42 gives "RuleEngine_42".
        String templateName = "RuleEngine_" + dtId;
        // Fetch template name from DB
        try {
            DataObject reDetails = RuleAPI.getREDetails(dtId);
            if (reDetails != null && !reDetails.isEmpty()) {
                // The fallback is replaced only when template details exist.
                templateName = (String) reDetails.getRow("DISCOVERYRULESTEMPLATE").get("NAME");
            }
        } catch (Exception e) {
            // The failure is logged and swallowed, so delete data is still returned with the
            // fallback name.
            OpManagerLogger.DISTERR.fail("RuleEngineCCImpl :: getDeleteData :: Could not fetch template name for DTID " + dtId, e);
        }
        data.put("templateName", templateName);
        String user = "System";
        // If the thread local is absent or the cast fails, the user stays "System".
        // Properties.getProperty returns null when USERNAME is not set, so the value can become
        // null.
        try { user = ((Properties) APIThreadLocal.get()).getProperty("USERNAME"); } catch(Exception nex) {}
        data.put("UserDetails", user);
        // The resolved name is recorded on the instance, in the same way as the add and update
        // path.
        setConfigurationName(templateName);
        return data;
    }

    /**
     * Builds complete rule engine data map for transfer to NOC.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getRuleEngineDataForTransfer(String dtId, String operation, Map<String, Object> params) throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();

        DataObject reDetails = RuleAPI.getREDetails(dtId);
        // An unknown DTID fails the whole add or update with an exception instead of producing a
        // partial payload.
        if (reDetails == null || reDetails.isEmpty()) {
            throw new Exception("Rule engine not found for DTID: " + dtId);
        }

        Row templateRow = reDetails.getRow("DISCOVERYRULESTEMPLATE");
        String templateName = (String) templateRow.get("NAME");
        String templateDesc = (String) templateRow.get("DESCRIPTION");
        String ruleScope = (String) templateRow.get("RULESCOPE");
        Object setId = reDetails.getRow("DISCOVERYRULESMAPPING").get("SETID");
        // The representation must be integer text, because the JSON builder parses it with
        // Integer.parseInt and lets a NumberFormatException propagate.
        String criteriaLogic = reDetails.getRow("RULESETREPRESENTATION").get("REPRESENTATION").toString();

        // Basic fields
        data.put("configurationUID", dtId);
        data.put("templateName", templateName);
        // Append _noc suffix to the template name used on the probe
        String probeTemplateName = templateName + "_noc";
        data.put("probeTemplateName", probeTemplateName);

        // Metadata flags
        data.put("centralDTID", dtId);
        data.put("isCentralAction", true);

        // RE-specific fields
        data.put("templateDesc", templateDesc);
        // The key isProbeProfile carries the RULESCOPE text here, such as "REMOTE". The receiving
        // side overwrites isProbeProfile inside ruleActionJSON with false before applying it.
        data.put("isProbeProfile", ruleScope);
        data.put("setId", setId.toString());
        data.put("criteriaLogic", criteriaLogic);

        // Operation details and ruleActionJSON
        data.put("operation", operation);
        data.put("configurationType", "RULEENGINE");
        // The JSON is sent as a string, and processCentralRequest parses it back into a
        // JSONObject.
        data.put("ruleActionJSON", buildRuleActionJSONForTransfer(dtId, probeTemplateName, templateDesc, criteriaLogic));

        // Auth passthrough
        data.put("OPMUsername", params.getOrDefault("OPMUsername", "System"));
        data.put("IPAddress", params.getOrDefault("IPAddress", ""));
        String user = "System";
        try {
            Properties apiProps = (Properties) APIThreadLocal.get();
            // A null thread local is checked explicitly here. The catch still covers a failing
            // cast.
            if (apiProps != null) {
                user = apiProps.getProperty("USERNAME");
            }
        } catch(Exception nex) {}
        data.put("UserDetails", user);

        setConfigurationName(templateName);
        return data;
    }

    /**
     * Processes incoming config data on remote probe.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void processCentralRequest(Object object) {
        // The cast assumes a map shaped like those built by the getters above or by
        // pushStatusChangeToProbes.
        Map<String, Object> data = (Map<String, Object>) object;
        String configurationUID = (String) data.get("configurationUID");
        String operation = (String) data.get("operation");
        String userName = (String) data.getOrDefault("UserDetails", "System");
        String regionID = "";
        try {
            // If the region lookup fails, the region stays an empty string and processing
            // continues.
            regionID = NOCServerCommAPI.getInstance().getRegionID();
        } catch(Exception e) {}

        // The UID is recorded before branching so that it is set for every outcome, including
        // failures.
        setConfigurationUID(configurationUID);

        try {
            // equalsIgnoreCase returns false for a null operation, so a missing operation falls
            // through to the create branch.
            if ("statusChange".equalsIgnoreCase(operation)) {
                // Status change from central — sync profile status on probe
                String newStatus = (String) data.get("status");
                try {
                    RuleAPI.changeStatusRuleEngine(configurationUID, newStatus);
                    OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: processCentralRequest :: Status changed to " + newStatus + " for DTID=" + configurationUID + " on probe.", 4);
                    // Status responses name the profile as "RuleEngine_" plus the UID, not by its
                    // real template name.
                    sendResponseToCentral("RULEENGINE", configurationUID, "RuleEngine_" + configurationUID, operation, "Success", "Status changed successfully", regionID, userName, String.valueOf(System.currentTimeMillis()));
                } catch (Exception e) {
                    OpManagerLogger.DISTERR.fail("RuleEngineCCImpl :: processCentralRequest :: Failed to change status for DTID=" + configurationUID + " on probe :: " + e.getMessage(), e);
                    sendResponseToCentral("RULEENGINE", configurationUID, "RuleEngine_" + configurationUID, operation, "Failure", e.getMessage(), regionID, userName, String.valueOf(System.currentTimeMillis()));
                }
            } else if ("delete".equalsIgnoreCase(operation)) {
                try {
                    // A failed delete is still reported as Success, so deleting an already-absent
                    // profile does not raise an error at the central side.
                    RuleAPI.deleteRuleEngine(configurationUID);
                    OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: processCentralRequest :: Deleted rule engine DTID=" + configurationUID + " on probe.", 4);
                } catch (Exception e) {
                    // Profile may already be deleted on probe — log and continue to send SUCCESS
                    OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: processCentralRequest :: Rule engine DTID=" + configurationUID + " not found on probe for delete, skipping.", 4);
                }
                // The audit user is marked with a "_noc" suffix, for example "admin_noc".
                doAudit(getAuditModule(), "RULEENGINE", operation, configurationUID, userName + "_noc");
                sendResponseToCentral("RULEENGINE", configurationUID, "RuleEngine_" + configurationUID, operation, "Success", "Rule engine deleted successfully", regionID, userName, String.valueOf(System.currentTimeMillis()));
            } else {
                // Any other operation — create profile on probe
                String templateName = (String) data.get("templateName");

                // For "update" operation: delete old profile on probe first
                if ("update".equalsIgnoreCase(operation)) {
                    try {
                        RuleAPI.deleteRuleEngine(configurationUID);
                        OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: processCentralRequest :: Deleted existing rule DTID=" + configurationUID + " for update.", 4);
                    } catch (Exception e) {
                        // Profile may not exist — proceed to add fresh
                        OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: processCentralRequest :: Rule DTID=" + configurationUID + " not found for update, will add fresh.", 4);
                    }
                }

                // For "add" operation: if the profile already exists, delete it and re-add with full config
                if ("add".equalsIgnoreCase(operation)) {
                    try {
                        DataObject existing = RuleAPI.getREDetails(configurationUID);
                        if (existing != null && !existing.isEmpty()) {
                            RuleAPI.deleteRuleEngine(configurationUID);
                            OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: processCentralRequest :: Profile DTID=" + configurationUID + " already exists, deleted for re-sync.", 4);
                        }
                    } catch (Exception e) {
                        // Not found — proceed to create
                    }
                }

                // Parse the ruleActionJSON sent from central
                JSONObject ruleActionJSON = new JSONObject((String) data.get("ruleActionJSON"));

                // These keys overwrite whatever the sender put in the JSON, so the applied profile
                // always carries the central DTID as a number.
                ruleActionJSON.put("isProbeProfile", false);
                ruleActionJSON.put("isCentralAction", true);
                ruleActionJSON.put("centralDTID", Long.parseLong(configurationUID));

                // Platform-aware filtering: strip Windows-only actions on Linux probes
                filterActionsForLocalOS(ruleActionJSON, configurationUID);

                boolean success = RuleAPI.addRuleEngine(ruleActionJSON);

                if (success) {
                    OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: processCentralRequest :: Successfully applied rule engine DTID=" + configurationUID + " on probe.", 4);
                    doAudit(getAuditModule(), "RULEENGINE", operation, configurationUID, userName + "_noc");
                    // Success responses use the plain template name from the payload, without the
                    // "_noc" suffix.
                    sendResponseToCentral("RULEENGINE", configurationUID, templateName, operation, "Success", "Rule engine applied successfully", regionID, userName, String.valueOf(System.currentTimeMillis()));
                } else {
                    OpManagerLogger.DISTERR.fail("RuleEngineCCImpl :: processCentralRequest :: Failed to apply rule engine DTID=" + configurationUID + " on probe.", new Exception("AddRuleEngine returned false"));
                    sendResponseToCentral("RULEENGINE", configurationUID, templateName, operation, "Failure", "Rule engine creation failed", regionID, userName, String.valueOf(System.currentTimeMillis()));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("RuleEngineCCImpl :: processCentralRequest :: Error processing rule engine " + configurationUID + " :: " + e.getMessage(), e);
            // Any uncaught error in the branches above ends here. It is logged and reported with
            // the exception message as the reason.
            sendResponseToCentral("RULEENGINE", configurationUID, "RuleEngine_" + configurationUID, operation, "Failure", e.getMessage(), regionID, userName, String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Builds the ruleActionJSON that addRuleEngine expects.
     */
    private String buildRuleActionJSONForTransfer(String dtId, String templateName, String templateDesc, String criteriaLogic) throws Exception {
        // Produces a string shaped like {"templateName", "templateDesc", "isProbeProfile":false,
        // "ruleSet":{"logicalForm":n, "rules":{TYPE:[{key, operator, value}]}},
        // "actions":{TYPE:[propertiesString]}}.
        JSONObject ruleAction = new JSONObject();
        ruleAction.put("templateName", templateName);
        ruleAction.put("templateDesc", templateDesc);
        ruleAction.put("isProbeProfile", false);

        // Build ruleSet JSON from DB criteria
        JSONObject ruleSet = new JSONObject();
        ruleSet.put("logicalForm", Integer.parseInt(criteriaLogic));

        JSONObject rulesObj = new JSONObject();
        DataObject rulesDO = RuleAPI.getRulesDO(dtId);

        // Process regular criteria rules
        Iterator ruleIter = rulesDO.getRows("RULEDEFINITION");
        while (ruleIter.hasNext()) {
            Row ruleRow = (Row) ruleIter.next();
            String ruleValue = (String) ruleRow.get("RULEVALUE");

            // Get rule key
            Iterator keyIter = rulesDO.getRows("RULEKEYS", ruleRow);
            // A rule definition with no key row is skipped entirely.
            if (keyIter.hasNext()) {
                Row keyRow = (Row) keyIter.next();
                int keyId = Integer.parseInt(String.valueOf(keyRow.get("RULEKEYID")));
                int keyTypeId = Integer.parseInt(String.valueOf(keyRow.get("RULEKEYTYPEID")));

                // Get operator
                int operatorId = 0;
                Iterator opIter = rulesDO.getRows("OPERATORS", ruleRow);
                if (opIter.hasNext()) {
                    Row opRow = (Row) opIter.next();
                    operatorId = Integer.parseInt(String.valueOf(opRow.get("OPERATORID")));
                }

                RuleTypes ruleType = RuleTypes.valueOf(keyTypeId);
                // A rule whose key type id maps to nothing yields null and is dropped silently.
                if (ruleType != null) {
                    String typeName = ruleType.name();
                    JSONObject rule = new JSONObject();
                    rule.put("key", String.valueOf(keyId));
                    rule.put("operator", String.valueOf(operatorId));
                    rule.put("value", ruleValue);
                    // Rules are grouped by type name. For example, two rules of the same type end
                    // up as a two-element array under that name.
                    if (!rulesObj.has(typeName)) {
                        rulesObj.put(typeName, new JSONArray());
                    }
                    rulesObj.getJSONArray(typeName).put(rule);
                }
            }
        }

        // Process custom field rules
        Iterator cfIter = rulesDO.getRows("CUSTOMFIELDRULEDEFINITION");
        while (cfIter.hasNext()) {
            Row cfRow = (Row) cfIter.next();
            String ruleValue = (String) cfRow.get("RULEVALUE");
            int keyId = Integer.parseInt(String.valueOf(cfRow.get("RULEKEYID")));
            int operatorId = Integer.parseInt(String.valueOf(cfRow.get("OPERATORID")));

            JSONObject rule = new JSONObject();
            rule.put("key", String.valueOf(keyId));
            rule.put("operator", String.valueOf(operatorId));
            rule.put("value", ruleValue);
            if (!rulesObj.has("CUSTOMFIELDS")) {
                rulesObj.put("CUSTOMFIELDS", new JSONArray());
            }
            rulesObj.getJSONArray("CUSTOMFIELDS").put(rule);
        }

        // When no rules are found, "rules" is an empty object rather than absent.
        ruleSet.put("rules", rulesObj);
        ruleAction.put("ruleSet", ruleSet);

        // Build actions JSON from DB
        JSONObject actionsObj = new JSONObject();
        // Selects the action mappings for this DTID, joined to their action definitions on
        // ACTIONID.
        SelectQuery selQ = new SelectQueryImpl(new Table("DISCOVERYRULESACTIONMAPPING"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESACTIONMAPPING", "*"));
        selQ.addSelectColumn(new Column("ACTIONDEFINITION", "*"));
        selQ.addJoin(new Join("DISCOVERYRULESACTIONMAPPING", "ACTIONDEFINITION", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 2));
        selQ.setCriteria(new Criteria(new Column("DISCOVERYRULESACTIONMAPPING", "DTID"), dtId, 0));
        DataObject actionsDO = DataAccess.get(selQ);

        Iterator actionIter = actionsDO.getRows("ACTIONDEFINITION");
        while (actionIter.hasNext()) {
            Row actionRow = (Row) actionIter.next();
            int actionTypeId = Integer.parseInt(String.valueOf(actionRow.get("ACTIONTYPEID")));
            String properties = (String) actionRow.get("PROPERTIES");

            ActionTypes actionType = ActionTypes.getHandler(actionTypeId);
            if (actionType != null) {
                String typeName = actionType.name();
                if (!actionsObj.has(typeName)) {
                    actionsObj.put(typeName, new JSONArray());
                }
                // The PROPERTIES column is added as a raw string element and is not parsed into
                // JSON.
                actionsObj.getJSONArray(typeName).put(properties);
            }
        }

        // As with rules, an unknown action type id is dropped, and "actions" can end up as an
        // empty object.
        ruleAction.put("actions", actionsObj);

        return ruleAction.toString();
    }

    /**
     * Authorization check — requires the discoveryWrite permission.
     */
    @Override
    public boolean isAuthorizedRequest(ScopeValidationData scopeData, HttpServletRequest request) {
        // Only the discoveryWrite permission is checked; scope and request contents are not
        // consulted.
        Long userID = scopeData.getUserId();
        Set<String> permissions = ITOMAAAUtil.getPermissionsForUser(userID);
        return permissions.contains("discoveryWrite");
    }

    /**
     * Filters out Windows-only action types from ruleActionJSON when the probe is not running on Windows.
     * Windows-only types are those whose SUPPORTEDOS is "windows" in the ACTIONTYPES table.
     */
    @SuppressWarnings("unchecked")
    private void filterActionsForLocalOS(JSONObject ruleActionJSON, String configurationUID) {
        // Skip filtering on Windows - all actions are supported
        if (System.getProperty("os.name").contains("Windows")) {
            return;
        }
        try {
            JSONObject actions = ruleActionJSON.optJSONObject("actions");
            // A missing or empty actions object leaves nothing to filter, so no query is run.
            if (actions == null || actions.length() == 0) {
                return;
            }
            // Query ActionTypes table for all action types that are Windows-only
            SelectQuery selQ = new SelectQueryImpl(new Table("ACTIONTYPES"));
            selQ.addSelectColumn(new Column("ACTIONTYPES", "ACTIONTYPE"));
            selQ.addSelectColumn(new Column("ACTIONTYPES", "SUPPORTEDOS"));
            // The query reads action types whose SUPPORTEDOS column has the value "windows". The
            // ACTIONTYPE names must match the keys that buildRuleActionJSONForTransfer wrote,
            // which are the ActionTypes enum names.
            selQ.setCriteria(new Criteria(new Column("ACTIONTYPES", "SUPPORTEDOS"), "windows", 0));
            DataObject windowsOnlyDO = DataAccess.get(selQ);

            Set<String> windowsOnlyTypes = new HashSet<String>();
            Iterator iter = windowsOnlyDO.getRows("ACTIONTYPES");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String actionType = (String) row.get("ACTIONTYPE");
                windowsOnlyTypes.add(actionType);
            }

            // Remove any action types from the JSON that are Windows-only
            List<String> removedActions = new ArrayList<String>();
            Iterator<String> keys = actions.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (windowsOnlyTypes.contains(key)) {
                    removedActions.add(key);
                }
            }
            for (String key : removedActions) {
                actions.remove(key);
            }

            if (!removedActions.isEmpty()) {
                OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: filterActionsForLocalOS :: DTID=" + configurationUID
                        + " :: Filtered " + removedActions.size() + " Windows-only action type(s) on Linux probe: " + removedActions, 1);
                // Removing every action still lets the profile be created with its criteria and no
                // actions.
                if (actions.length() == 0) {
                    OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: filterActionsForLocalOS :: DTID=" + configurationUID
                            + " :: All actions were Windows-only. Profile will be created with rules/criteria but no monitor actions.", 1);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("RuleEngineCCImpl :: filterActionsForLocalOS :: Error filtering actions for DTID=" + configurationUID + " :: " + e.getMessage(), e);
        }
    }

    /**
     * Push status change (enable/disable) from central to all synced probes.
     */
    @SuppressWarnings("unchecked")
    public void pushStatusChangeToProbes(String dtId, String status) {
        try {
            // The target probes are those already recorded as synced for this DTID; with none,
            // nothing is sent.
            List<String> probeList = CCDBUtil.getCCMProbeDetails("RULEENGINE", dtId);
            if (probeList == null || probeList.isEmpty()) {
                OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: pushStatusChangeToProbes :: No synced probes for DTID=" + dtId + ", skipping.", 4);
                return;
            }
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("configurationUID", dtId);
            data.put("operation", "statusChange");
            data.put("configurationType", "RULEENGINE");
            data.put("status", status);
                    String user = "System";
                    try { user = ((Properties) APIThreadLocal.get()).getProperty("USERNAME"); } catch(Exception nex) {}
            data.put("UserDetails", user);

            // The type, operation, UID and probes are set on this instance before sendDataToProbe.
            // The receiving side handles this payload in the statusChange branch of
            // processCentralRequest.
            setConfigurationType("RULEENGINE");
            setOperationType("statusChange");
            setConfigurationUID(dtId);
            setProbes(probeList.toArray(new String[0]));
            sendDataToProbe(data);
            OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: pushStatusChangeToProbes :: Pushed status=" + status + " for DTID=" + dtId + " to probes: " + probeList, 4);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("RuleEngineCCImpl :: pushStatusChangeToProbes :: Error pushing status change for DTID=" + dtId + " :: " + e.getMessage(), e);
        }
    }

    /**
     * Full sync of all probe rule engines to a newly associated probe.
     */
    @Override
    public void initiateSync(String probeName) {
        CCHandler ccHandler = CCHandler.getInstance();
        // The outer map is keyed by configuration type and the inner map holds a per-type sync
        // flag; a missing entry means no sync.
        Map<String, Boolean> syncMap = ccHandler.defaultSyncConfigMap.get("RULEENGINE");
        if (syncMap == null) {
            return;
        }
        Object syncEnabled = syncMap.get("RULEENGINE");
        // The instanceof check also rejects a null flag, so only an explicit true triggers the
        // sync.
        if (syncEnabled instanceof Boolean && ((Boolean) syncEnabled).booleanValue()) {
            try {
                SelectQuery selQ = new SelectQueryImpl(new Table("DISCOVERYRULESTEMPLATE"));
                selQ.addSelectColumn(new Column("DISCOVERYRULESTEMPLATE", "DTID"));
                selQ.addSelectColumn(new Column("DISCOVERYRULESTEMPLATE", "RULESCOPE"));
                // Only templates whose RULESCOPE is "REMOTE" are pushed to the new probe.
                selQ.setCriteria(new Criteria(new Column("DISCOVERYRULESTEMPLATE", "RULESCOPE"), "REMOTE", 0));

                DataObject dObj = DataAccess.get(selQ);
                Iterator iter = dObj.getRows("DISCOVERYRULESTEMPLATE");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Object dtid = row.get("DTID");
                    Map<String, Object> identifiers = new HashMap<String, Object>();
                    identifiers.put("CONFIGURATIONUID", String.valueOf(dtid));
                    // One add request is issued per template for this single probe. Each request
                    // later reaches getAddData with the DTID as CONFIGURATIONUID.
                    ccHandler.processRequest("RULEENGINE", "add", new String[]{probeName}, identifiers);
                }
                OpManagerLogger.DISTOUT.log("RuleEngineCCImpl :: initiateSync :: Synced probe profiles to probe: " + probeName, 4);
            } catch (Exception e) {
                // A failure stops the loop, so templates after the failing one are not sent during
                // this sync.
                OpManagerLogger.DISTERR.fail("RuleEngineCCImpl :: initiateSync :: Error syncing to probe: " + probeName, e);
            }
        }
    }

    @Override
    public String getAuditModule() {
        // The same module name is used when auditing deletes and successful adds on the receiving
        // side.
        return MODULE_NAME;
    }
}
