/*
 * Keeps the EESettings table's name/value rows in a static cache, filled once when the singleton
 * is built, and copies four of them (liteMode, scalabilityMode, unifiedConsoleView,
 * syncBasicSettings) into EEFrameworkUtil flags. Writes go through updateSettingsProps, which
 * adjusts the incoming Properties, stores each entry in both table and cache, refreshes the flags,
 * audits, and on a central server forwards the change. Reads are served from the cache:
 * getSettingsProps adds centralized-configuration data from CCHandler and a computed suppression
 * interval, while the suppression checks compare the stored start and end times with the clock.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SystemSettingsUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.cc.CCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class EESettingsHandler {

    /**
     * Created on the first getInstance call; its constructor is what fills the cache, so nothing
     * is cached before then.
     */
    private static EESettingsHandler eeSettingsHandler = null;
    /**
     * Maps PROPNAME to PROPVAL for every loaded or written row, plus entries that getSettingsProps
     * puts here without writing them to the table (hideUnifiedConsole and a
     * centralizedConfigSettings value that is a Map, not a String).
     */
    private static final HashMap EE_SETTINGS_MAPS = new HashMap();
    private static String tableName = "EESettings";

    /**
     * Loading must come first, because addMissingValues reads the cache to decide which defaults
     * to insert; in the other order it would insert rows that already exist.
     */
    private EESettingsHandler() {
        loadEESettingsProps();
        addMissingValues();
    }

    /**
     * Synchronized so that concurrent first calls still build, and load the table, only once.
     */
    public static synchronized EESettingsHandler getInstance() {
        if (eeSettingsHandler == null) {
            eeSettingsHandler = new EESettingsHandler();
        }
        return eeSettingsHandler;
    }

    /**
     * A failure here is only printed, leaving whatever was cached so far, and the constructor
     * still goes on to add defaults. The flags are set from a Properties copy because
     * setStaticProps takes Properties.
     */
    private void loadEESettingsProps() {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName, "*"));
            DataObject dObj = DataAccess.get(sq);
            if (dObj != null && !dObj.isEmpty()) {
                Iterator itr = dObj.getRows(tableName);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // A later row with the same PROPNAME overwrites an earlier one in the cache.
                    EE_SETTINGS_MAPS.put((String) row.get("PROPNAME"), (String) row.get("PROPVAL"));
                }
            }
            Properties tempProp = new Properties();
            tempProp.putAll(EE_SETTINGS_MAPS);
            setStaticProps(tempProp);
            OpManagerLogger.DISTOUT.log("Loaded ::  eeSettingsProps = " + EE_SETTINGS_MAPS, 3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only on a fresh start of a central server; the defaults go through updateSettingsProps,
     * so they are stored, audited and forwarded, and for OPM Plus Central the liteMode value also
     * triggers the instance-data reload.
     */
    public void setStartUpProps() {
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral && NmsUtil.isFreshStart()) {
            Properties props = new Properties();
            props.setProperty("unifiedConsoleView", "true");
            props.setProperty("syncBasicSettings", "true");
            if (NmsUtil.isOPMPlusCentral) {
                props.setProperty("liteMode", "true"); //default liteMode for OPM Plus Central
            }
            updateSettingsProps(props);
        }
    }

    /**
     * Inserts a default only for a key that is absent after loading, so stored values are never
     * overwritten; neither key sets an EEFrameworkUtil flag.
     */
    private void addMissingValues() {
        if (EE_SETTINGS_MAPS.get("EE_INSTALLATION_KEY_TIMER") == null) {
            addProperty("EE_INSTALLATION_KEY_TIMER", "900000");
        }
        if (EE_SETTINGS_MAPS.get("TRANSFER_FILE_MAX_SIZE") == null) {
            addProperty("TRANSFER_FILE_MAX_SIZE", "200");
        }
    }

    /**
     * Inserts without checking for an existing row; callers either found the key absent in the
     * cache (addMissingValues) or found no row (updateProperty). The cache is updated only after
     * the insert succeeds.
     */
    private void addProperty(String propKey, String propVal) {
        try {
            DataObject dObj = new WritableDataObject();
            Row row = new Row(tableName);
            row.set("PROPNAME", propKey);
            row.set("PROPVAL", propVal);
            dObj.addRow(row);
            DataAccess.add(dObj);
            EE_SETTINGS_MAPS.put(propKey, propVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for the exact lower-case pair "true" then "false"; oldProp must not be null, which
     * the caller ensures with String.valueOf.
     */
    private boolean checkIfPropReverted(String oldProp, String newProp) {
        if ((oldProp.equals("true") && "false".equals(newProp))) {
            return true;
        }
        return false;
    }

    /**
     * Mutates the caller's props: suppressInterval is consumed, forced values are written in, and
     * the two suppression times are added and later removed. The order of the steps is what lets
     * the times be stored and audited but not forwarded.
     */
    public void updateSettingsProps(Properties props) {
        // A true-to-false change of scalabilityMode is forced back to true, and liteMode is forced
        // on with it; a true-to-false liteMode change is likewise forced back. A value not stored
        // yet (a fresh database) or a key missing in props only makes the check false.
        if (checkIfPropReverted(String.valueOf(EE_SETTINGS_MAPS.get("scalabilityMode")), props.getProperty("scalabilityMode"))) {
            props.setProperty("scalabilityMode", "true");
            props.setProperty("liteMode", "true");
        } else if (checkIfPropReverted(String.valueOf(EE_SETTINGS_MAPS.get("liteMode")), props.getProperty("liteMode"))) {
            props.setProperty("liteMode", "true");
        }

        // Must run before the write loop, because it turns suppressInterval into
        // EE_COMM_AS_START_TIME and EE_COMM_AS_END_TIME entries that the loop then stores.
        handleEECommunicationAlarmSuppression(props);

        // Audit text gets one "\nname=value" per entry, with syncBasicSettings labelled
        // centralizedConfiguration; e.g. {liteMode=true} adds "\nliteMode=true".
        String properties = "";
        Set<String> keys = props.stringPropertyNames();
        for (String propertyName : keys) {
            String val = props.getProperty(propertyName);
            if (propertyName.equals("syncBasicSettings")) {
                properties += "\ncentralizedConfiguration=" + val;
            } else {
                properties += "\n" + propertyName + "=" + val;
            }
            // Each key is written on its own; a failure for one key is printed and the loop goes
            // on with the next.
            updateProperty(propertyName, val);
        }
        setStaticProps(props);
        // The times are removed only after being stored, so the forwarded DataObject and the final
        // log lack them while the table and cache keep them.
        removeEEUnwantedProps(props);
        try {
            // The audit operation id is looked up and parsed as a long; any failure is logged and
            // does not stop the rest of the update.
            AuditUtil.getInstance().doAudit(Long.parseLong(OpManagerServerUtil.auditOperations.get("webclient.audit.updateEESettings.success").toString()), NmsUtil.GetString("webclient.audit.updateEESettings") + properties, 3, null);
        } catch (Exception ex) {
            OpManagerLogger.DISTOUT.logException(ex, 3);
        }
        // Only a central server forwards the remaining props; a send failure is logged.
        if (NmsUtil.isCentral) {
            try {
                ITOMEEDataTransfer.getInstance().sendData("update", DataObjectUtil.getDataObject(props), 218, null);
            } catch (Exception e) {
                OpManagerLogger.DISTOUT.logException(e, 3);
            }
        }
        // Checked after the forcing above, so a blocked revert to false still reads as true here
        // and triggers the reload.
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral && ("true".equalsIgnoreCase(props.getProperty("scalabilityMode")) || "true".equalsIgnoreCase(props.getProperty("liteMode")))) {
            UserApiUtil.getInstance().reloadInstanceData();
            SystemSettingsUtil.getInstance().reloadInstanceData();
        }
        OpManagerLogger.DISTOUT.log("Update ::  eeSettingsProps has been updated in DB with following details... " + props, 3);
    }

    private void removeEEUnwantedProps(Properties props) {
        props.remove("EE_COMM_AS_START_TIME");
        props.remove("EE_COMM_AS_END_TIME");
    }

    /**
     * Consumes suppressInterval as milliseconds: "0" ends a stored suppression by deleting both
     * time rows, "-1" means no end, and any other number sets end = now + interval, e.g. now
     * 1,000,000 and "3600000" give end 4,600,000. A non-numeric value is printed and leaves no
     * times, and either way the key is already gone from props.
     */
    private void handleEECommunicationAlarmSuppression(Properties props) {
        try {
            if (!props.containsKey("suppressInterval")) {
                return;
            }
            String suppressinterval = (String) props.remove("suppressInterval");
            if (suppressinterval.equals("0")) {
                // Only the end-time key is tested, but both rows are deleted together.
                if (EE_SETTINGS_MAPS.containsKey("EE_COMM_AS_END_TIME")) {
                    deleteProperty("EE_COMM_AS_START_TIME");
                    deleteProperty("EE_COMM_AS_END_TIME");
                    OpManagerLogger.DISTOUT.log("EESettingsHandler ::  Alarm Suppression for EE communication & Notications disabled ", 3);
                }
                return;
            }

            long currentime = System.currentTimeMillis();
            long endtime = 0;
            if (suppressinterval.equals("-1")) {
                endtime = new Long("-1");
            } else {
                endtime = currentime + new Long(suppressinterval);
            }
            // Put into props rather than the table; the caller's write loop stores them.
            props.setProperty("EE_COMM_AS_START_TIME", "" + currentime);
            props.setProperty("EE_COMM_AS_END_TIME", "" + endtime);
            OpManagerLogger.DISTOUT.log("EESettingsHandler ::  Alarm Suppression for EE communication & Notications Enabled. Start Time : " + ReportUtil.getInstance().formatDefaultTime(new Date(currentime)) + " End Time : " + ReportUtil.getInstance().formatDefaultTime(new Date(endtime)), 3);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks the row up by PROPNAME; if found, only PROPVAL changes, otherwise a new row is
     * inserted. The cache is written after either path, so a write that throws leaves the cache
     * unchanged.
     */
    private void updateProperty(String propKey, String propVal) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName, "*"));
            sq.setCriteria(new Criteria(new Column(tableName, "PROPNAME"), propKey, 0));
            DataObject dObj = DataAccess.get(sq);
            if (!dObj.isEmpty()) {
                Row eeSettingsRow = dObj.getRow(tableName);
                eeSettingsRow.set("PROPVAL", propVal);
                dObj.updateRow(eeSettingsRow);
                DataObject objClone = (DataObject) dObj.clone();
                DataAccess.update(dObj);
            } else {
                addProperty(propKey, propVal);
            }
            EE_SETTINGS_MAPS.put(propKey, propVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache entry is removed only if the delete did not throw.
     */
    private void deleteProperty(String propKey) {
        try {
            Criteria crit = new Criteria(new Column(tableName, "PROPNAME"), propKey, 0);
            DataAccess.delete(crit);
            EE_SETTINGS_MAPS.remove(propKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only keys present change a flag, so a partial update leaves the other flags as they were;
     * Boolean.valueOf yields true only for "true" in any case, so any other text clears the flag.
     */
    public void setStaticProps(Properties props) {
        if (props.containsKey("liteMode")) {
            EEFrameworkUtil.isOPMEELiteMode = Boolean.valueOf(props.getProperty("liteMode"));
        }
        if (props.containsKey("scalabilityMode")) {
            EEFrameworkUtil.isOPMEEScalabilityMode = Boolean.valueOf(props.getProperty("scalabilityMode"));
        }
        if (props.containsKey("unifiedConsoleView")) {
            EEFrameworkUtil.isOPMEEUnifiedConsoleView = Boolean.valueOf(props.getProperty("unifiedConsoleView"));
        }
        if (props.containsKey("syncBasicSettings")) {
            EEFrameworkUtil.isOPMEEBasicSyncEnabled = Boolean.valueOf(props.getProperty("syncBasicSettings"));
        }
        OpManagerLogger.DISTOUT.log("Update ::  eeSettings has been updated globally ", 3);
    }

    /**
     * Served from the cache only, null when the key is absent.
     */
    public String getPropertyVal(String propkey) {
        return (String) EE_SETTINGS_MAPS.get(propkey);
    }

    /**
     * Installed base builds at or above this value get hideUnifiedConsole set to true.
     */
    private final int baseBuildForUnifiedConsole = 126322;

    /**
     * Writes hideUnifiedConsole and centralizedConfigSettings into the shared cache itself, then
     * returns a copy; suppressInterval and suppressMessage go only into the copy. CCHandler is
     * reinitialized before its three maps are read.
     */
    public HashMap getSettingsProps() {

        int installedOPMBaseBuild = APIUtil.getInstance().getBaseBuildNo();
        if (installedOPMBaseBuild >= baseBuildForUnifiedConsole) {
            EE_SETTINGS_MAPS.put("hideUnifiedConsole", "true");
        }
        CCHandler.getInstance().reInitializeCCHandler();
        Map ccSettingsMap = CCHandler.getInstance().getDefaultSyncConfigMap();
        Map isProbeModifiedMap = CCHandler.getInstance().getIsProbeModifiedMap();
        Map isBannerHideMap = CCHandler.getInstance().getIsBannerHideMap();
        EE_SETTINGS_MAPS.put("centralizedConfigSettings", convertCentralizedConfig(ccSettingsMap, isProbeModifiedMap, isBannerHideMap));
        HashMap settingsProps = new HashMap(EE_SETTINGS_MAPS);
        addSuppressInterval(settingsProps);
        return settingsProps;
    }

    /**
     * Turns category to (module to status) into lists of module entries. GROUPS and any
     * MonitoringIntervals module are dropped. CREDENTIALS, CONFIGURATIONS and RULEENGINE lists are
     * appended in encounter order under one "Configurations" key, each sorted only within itself;
     * other keys are title-cased, e.g. "NOTIFICATIONS" becomes "Notifications". Output keys follow
     * the input map's iteration order.
     */
    public Map<String, Object> convertCentralizedConfig(Map<String, Object> centralizedConfig, Map<String, Boolean> isProbeModifiedMap, Map<String, Boolean> isBannerHideMap) {
        Map<String, Object> finalConfig = new LinkedHashMap<>();

        for (Map.Entry<String, Object> categoryEntry : centralizedConfig.entrySet()) {
            String categoryKey = categoryEntry.getKey();
            if ("GROUPS".equals(categoryKey)) {
                continue; // Skip GROUPS
            }
            Map<String, Object> categoryValue = (Map<String, Object>) categoryEntry.getValue();

            List<Map<String, Object>> modulesList = new ArrayList<>();
            for (Map.Entry<String, Object> moduleEntry : categoryValue.entrySet()) {
                String moduleName = moduleEntry.getKey();
                // Status is parsed from the value's text, so Boolean true or "TRUE" both give true
                // and anything else gives false.
                boolean status = Boolean.parseBoolean(moduleEntry.getValue().toString());

                Map<String, Object> moduleMap = new LinkedHashMap<>();

                if (moduleName.equals("MonitoringIntervals")) {
                    continue;
                }

                moduleMap.put("moduleName", moduleName);
                moduleMap.put("moduleDisplayName", getModuleDisplayName(moduleName));
                moduleMap.put("status", status);
                // A module missing from either flag map defaults to false.
                moduleMap.put("isProbeModified", isProbeModifiedMap.getOrDefault(moduleName, false));
                moduleMap.put("isBannerHide", isBannerHideMap.getOrDefault(moduleName, false));

                modulesList.add(moduleMap);
            }

            modulesList = reorderModules(modulesList);

            if ("CREDENTIALS".equals(categoryKey) || "CONFIGURATIONS".equals(categoryKey) || "RULEENGINE".equals(categoryKey)) {
                finalConfig.computeIfAbsent("Configurations", k -> new ArrayList<>());
                ((List<Object>) finalConfig.get("Configurations")).addAll(modulesList);
            } else {
                finalConfig.put(categoryKey.substring(0, 1).toUpperCase() + categoryKey.substring(1).toLowerCase(), modulesList);
            }
        }
        return finalConfig;
    }

    /**
     * An unknown module falls back to its raw name.
     */
    private String getModuleDisplayName(String module) {
        switch (module) {
            case "MailServerSettings":
                return NmsUtil.GetString("webclient.module.pii.mailServerSettings");
            case "SMSServerSettings":
                return NmsUtil.GetString("webclient.admin.smsserver.settings");
            case "OAuthProvider":
                return NmsUtil.GetString("webclient.audit.oauthprovider");
            case "ProxyServerSettings":
                return NmsUtil.GetString("webclient.admin.proxy.title");
            case "Rebranding":
                return NmsUtil.GetString("webclient.audit.rebranding");
            case "GraphDisplaySettings":
                return NmsUtil.GetString("webclient.audit.graphdisplaystats");
            case "DBMaintenance":
                return NmsUtil.GetString("webclient.DatabaseMaintenance");
            case "DiscoverySettings":
                return NmsUtil.GetString("webclient.topo.details.tabs.discoverySettings");
            case "CREDENTIALS":
                return NmsUtil.GetString("webclient.topo.bulkedit.changecredential");
            case "MonitoringIntervals":
                return NmsUtil.GetString("webclient.admin.StatusPoll.MonitoringInterval");
            case "RULEENGINE":
                return NmsUtil.GetString("webclient.admin.ruleengine");
            case "DeviceDownSettings":
                return NmsUtil.GetString("webclient.settings.device.downtime");
            case "InterfaceSeveritySettings":
                return NmsUtil.GetString("webclient.settings.interface.severity.settings");
            default:
                return module;
        }
    }

    /**
     * Sorts in place: the five listed names first, in list order, then every other module at rank
     * 5, ordered by case-sensitive name. E.g. Rebranding, DBMaintenance, MailServerSettings,
     * CREDENTIALS sorts to MailServerSettings, Rebranding, CREDENTIALS, DBMaintenance.
     */
    private List<Map<String, Object>> reorderModules(List<Map<String, Object>> modulesList) {

        List<String> priorityOrder = Arrays.asList(
                "MailServerSettings",
                "SMSServerSettings",
                "OAuthProvider",
                "ProxyServerSettings",
                "Rebranding"
        );

        modulesList.sort(Comparator
                .comparingInt((Map<String, Object> m) -> {
                    String name = (String) m.get("moduleName");
                    int idx = priorityOrder.indexOf(name);
                    return idx == -1 ? priorityOrder.size() : idx;
                })
                .thenComparing(m -> (String) m.get("moduleName"))
        );

        return modulesList;
    }

    /**
     * Reports "-1" for a suppression with no end, the chosen span end minus start for one still
     * running (start 1,000,000 and end 4,600,000 give "3600000", not the time left), and otherwise
     * "0".
     */
    private void addSuppressInterval(HashMap settingsProps) {
        try {
            if (EE_SETTINGS_MAPS.containsKey("EE_COMM_AS_END_TIME") && EE_SETTINGS_MAPS.get("EE_COMM_AS_END_TIME").equals("-1")) {
                settingsProps.put("suppressInterval", "-1");
                settingsProps.put("suppressMessage", NmsUtil.GetString("webclient.communication.suppressalarms.forever.msg"));
            } else if (EE_SETTINGS_MAPS.containsKey("EE_COMM_AS_END_TIME") && isEECommunicationAlarmInSuppression()) {
                long endtime = new Long((String) EE_SETTINGS_MAPS.get("EE_COMM_AS_END_TIME"));
                long currenttime = new Long((String) EE_SETTINGS_MAPS.get("EE_COMM_AS_START_TIME"));

                long suppressinterval = endtime - currenttime;
                settingsProps.put("suppressInterval", "" + suppressinterval);
                settingsProps.put("suppressMessage", MessageFormat.format(NmsUtil.GetString("webclient.communication.suppressalarms.msg"), ReportUtil.getInstance().formatDefaultTime(new Date(endtime))));
            } else {
                settingsProps.put("suppressInterval", "0");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects a stored end time; with none, parsing the null value throws NumberFormatException.
     */
    public String getSuppressionIntervalMessage() {
        String message = "";
        long endtime = new Long((String) EE_SETTINGS_MAPS.get("EE_COMM_AS_END_TIME"));
        if (endtime != -1) {
            message = "Probe Down Alarms are suppressed till : " + ReportUtil.getInstance().formatDefaultTime(new Date(endtime)) + ".";
        } else {
            message = "Probe Down Alarm Notifications are Disabled Permanently.";
        }
        return message;
    }

    /**
     * Both times must be stored together, as handleEECommunicationAlarmSuppression does.
     * Suppression holds unless the end is past and not -1, or the start is still ahead; e.g. start
     * 1000 and end 5000 give true at 3000 and false at 6000, while end -1 stays true once started.
     */
    public boolean isEECommunicationAlarmInSuppression() {
        if (EE_SETTINGS_MAPS.containsKey("EE_COMM_AS_END_TIME")) {
            long endtime = new Long((String) EE_SETTINGS_MAPS.get("EE_COMM_AS_END_TIME"));
            long startTime = new Long((String) EE_SETTINGS_MAPS.get("EE_COMM_AS_START_TIME"));
            return !(Long.valueOf(endtime) < System.currentTimeMillis() && endtime != -1 || startTime > System.currentTimeMillis());
        }
        return false;
    }

    /**
     * Reads the cached value only; an absent key, or any text other than "true" in any case, gives
     * false.
     */
    public boolean isCentralizedConfigSyncEnabled() {
        if (EE_SETTINGS_MAPS.containsKey("syncBasicSettings")) {
            return Boolean.parseBoolean((String) EE_SETTINGS_MAPS.get("syncBasicSettings"));
        }
        return false;
    }
}
