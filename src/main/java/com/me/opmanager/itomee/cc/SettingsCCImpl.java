/*
 * Packages global settings read from local utilities into payload maps for central-to-probe
 * synchronisation, and on the receiving probe applies such payloads to the local configuration. On
 * the sending side getAddData, getUpdateData and getDeleteData route a CONFIGURATIONUID through
 * getSettingsProperties or getSettingsDeleteProperties to per-setting readers, then stamp
 * operation, configurationType, requester details and the thread's user. On the receiving side
 * processCentralRequest records the UID, consults CCHandler.isProbeModifiedMap to turn syncing off
 * for settings changed locally, dispatches to a matching set* method and then audits under the
 * module key that getAuditModule derives from the recorded UID. initiateSync walks CCHandler's
 * default SETTINGS flags and issues add requests for one probe, and isAuthorizedRequest maps each
 * UID to the permission a user must hold.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.itom.framework.oauth.OAuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeValidationData;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.sms.SMSUtility;
import com.adventnet.me.opmanager.server.statuspoll.DevicePollingConfigurations;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.AvailabilityUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupSyncUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.me.opmanager.server.util.SystemSettingsUtil;
import com.adventnet.me.opmanager.server.utils.StatusPollUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.trapstore.TrapStore;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.itomee.EESettingsSyncUtil;
import com.me.opmanager.server.topo.DeviceTopoUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

/**
 * Implements the AbstractCCManager hooks for the "SETTINGS" configuration type. The same instance
 * both builds outgoing payloads and applies incoming ones, so the configuration UID recorded
 * through setConfigurationUID in processCentralRequest is the state that getAuditModule later
 * reads.
 */
public class SettingsCCImpl extends AbstractCCManager {
    /**
     * One day expressed as 24 * 60 * 60 * 1000 = 86,400,000. Interval values are divided by it
     * with integer division, so any remainder is dropped: 172,800,000 becomes 2 and 190,000,000
     * also becomes 2.
     */
    long day_in_milliseconds = 24 * 60 * 60 * 1000;
    DataMgmtHandler dataMgmtHandler = null;
    SystemSettingsUtil sysSettingsUtil = null;
    DiscoveryUtil discoveryUtil = null;
    APIDBUtil dbUtil = null;
    Map<String, Boolean> settingsSyncMap = null;
    /**
     * Looks up the four singleton helpers once per instance; every reader and setter below goes
     * through these fields rather than calling getInstance again, except where a method calls a
     * singleton directly.
     */
    public SettingsCCImpl() {
        this.dataMgmtHandler = DataMgmtHandler.getInstance();
        this.dbUtil = APIDBUtil.getInstance();
        this.sysSettingsUtil = SystemSettingsUtil.getInstance();
        this.discoveryUtil = DiscoveryUtil.getInstance();
        this.settingsSyncMap = new HashMap<String, Boolean>();
    }

    /**
     * Builds the ADD payload. SETTINGSTYPE falls back to "dummy" only when the key is absent; a
     * key present with a null value is turned into the string "null" by String.valueOf. The acting
     * user comes from the USERNAME property in APIThreadLocal and becomes "system" when there are
     * no thread-local properties or the name is null or blank, so "  " also yields "system".
     */
    @Override
    Object getAddData(Map<String, Object> identifiers) {
        Map<String, Object> operationData = null;
        String configurationUID = (String) identifiers.get("CONFIGURATIONUID");
        // CONFIGURATIONUID must be non-null, because getSettingsProperties switches on it and a
        // switch on a null string throws NullPointerException. Every branch there returns a fresh
        // HashMap, so the puts that follow always succeed.
        operationData = this.getSettingsProperties(configurationUID, String.valueOf(identifiers.getOrDefault("SETTINGSTYPE", "dummy")));
        operationData.put("operation", "ADD");
        operationData.put("configurationType", "SETTINGS");
        operationData.put("isCentralAction", "true");
        operationData.put("OPMUsername", identifiers.get("OPMUsername"));
        operationData.put("IPAddress", identifiers.get("IPAddress"));
        Properties props = (Properties) APIThreadLocal.get();
        String userName = "system";
        if (props != null) {
            String uName = props.getProperty("USERNAME");
            if (uName != null && !uName.trim().isEmpty()) {
                userName = uName;
            }
        }
        operationData.put("UserDetails", userName);
        return operationData;
    }

    /**
     * Same assembly as getAddData with operation "UPDATE". The receivers treat UPDATE differently
     * per setting: for proxy it disables the proxy, and for rebranding it restores defaults when
     * the reset flag is present.
     */
    @Override
    Object getUpdateData(Map<String, Object> identifiers) {
        Map<String, Object> operationData = null;
        String configurationUID = (String) identifiers.get("CONFIGURATIONUID");
        operationData = this.getSettingsProperties(configurationUID, String.valueOf(identifiers.getOrDefault("SETTINGSTYPE", "dummy")));
        operationData.put("operation", "UPDATE");
        operationData.put("configurationType", "SETTINGS");
        operationData.put("isCentralAction", "true");
        operationData.put("OPMUsername", identifiers.get("OPMUsername"));
        operationData.put("IPAddress", identifiers.get("IPAddress"));
        Properties props = (Properties) APIThreadLocal.get();
        String userName = "system";
        if (props != null) {
            String uName = props.getProperty("USERNAME");
            if (uName != null && !uName.trim().isEmpty()) {
                userName = uName;
            }
        }
        operationData.put("UserDetails", userName);
        return operationData;
    }

    /**
     * Builds the DELETE payload. Only mail, SMS and OAuth UIDs produce a delete body in
     * getSettingsDeleteProperties; for any other UID the map carries just the markers added here
     * and, when enabled, isDeleteCentralOnly.
     */
    @Override
    Object getDeleteData(Map<String, Object> identifiers) {
        Map<String, Object> operationData = new HashMap<String, Object>();
        String configurationUID = (String) identifiers.get("CONFIGURATIONUID");
        operationData = this.getSettingsDeleteProperties(configurationUID, String.valueOf(identifiers.getOrDefault("SETTINGSTYPE", "dummy")));
        operationData.put("operation", "DELETE");
        operationData.put("configurationType", "SETTINGS");
        operationData.put("isCentralAction", "true");
        operationData.put("OPMUsername", identifiers.get("OPMUsername"));
        operationData.put("IPAddress", identifiers.get("IPAddress"));
        Properties props = (Properties) APIThreadLocal.get();
        String userName = "system";
        if (props != null) {
            String uName = props.getProperty("USERNAME");
            if (uName != null && !uName.trim().isEmpty()) {
                userName = uName;
            }
        }
        operationData.put("UserDetails", userName);
        return operationData;
    }

    /**
     * Chooses the reader for a UID and stamps configurationUID on the result. Both mail UIDs are
     * stamped "MailServerSettings" and every SMS alias is stamped "SMSServerSettings", while the
     * device-down, interface-severity and group-threshold branches keep the UID as given and nest
     * their data under a dedicated key. An unmatched UID returns an empty map.
     */
    private Map<String, Object> getSettingsProperties(String configurationUID, String settingsType) {
        Map<String, Object> operationData = new HashMap<String, Object>();
        // Runs before the switch so the name is recorded even when the UID matches no case and an
        // empty map is returned.
        this.setConfigurationName(configurationUID);
        switch (configurationUID) {
            case "DBMaintenance":
                operationData = this.getDBMaintenanceProperties();
                operationData.put("configurationUID", "DBMaintenance");
                return operationData;
            case "GraphDisplaySettings":
                operationData = this.getGraphDisplaySettings();
                operationData.put("configurationUID", "GraphDisplaySettings");
                return operationData;
            case "DiscoverySettings":
                operationData = this.getDiscoverySettings();
                operationData.put("configurationUID", "DiscoverySettings");
                return operationData;
            case "MailServerSettings":
            case "MailServerSettingsSecond":
                // Here settingsType is "true" (any case) to read the secondary mail server; any
                // other value, including the "dummy" default, reads the primary.
                operationData = this.getMailServerSettings(settingsType);
                operationData.put("configurationUID", "MailServerSettings");
                return operationData;
            case "SMSServerSettings":
            case "Twilio":
            case "SMPP":
            case "Custom":
            case "Clickatell":
            case "SMSEagle":
                // settingsType selects the SMS gateway kind; for the plain "SMSServerSettings" UID
                // the caller must pass the kind in SETTINGSTYPE, otherwise the default "dummy"
                // matches no gateway branch.
                operationData = this.getSMSServerSettings(settingsType);
                operationData.put("configurationUID", "SMSServerSettings");
                return operationData;
            case "Rebranding":
                // A settingsType of "true" sends only a reset flag instead of the current branding
                // and images.
                operationData = this.getRebranding(settingsType);
                operationData.put("configurationUID", "Rebranding");
                return operationData;
            case "OAuthProvider":
                // settingsType carries the OAuth profile ID as a decimal string, parsed to a Long
                // by getOAuthSettings.
                operationData = this.getOAuthSettings(settingsType);
                operationData.put("configurationUID", "OAuthProvider");
                return operationData;
            case "ProxyServerSettings":
                operationData = this.getProxyServerSettings();
                operationData.put("configurationUID", "ProxyServerSettings");
                return operationData;
            case "DeviceDownSettings":
                //Global
                Map deviceDownSettings = this.getDeviceDownSettings(settingsType);
                operationData.put("deviceDownSettingsData",deviceDownSettings);
                operationData.put("configurationUID", configurationUID);
                return operationData;
            case "InterfaceSeveritySettings":
                Map interfaceSeveritySettings = this.getInterfaceSeveritySettings(settingsType);
                operationData.put("interfaceSeveritySettingsData",interfaceSeveritySettings);
                operationData.put("configurationUID", configurationUID);
                return operationData;
            case "InterfaceGroupThresholdSettings":
                Map interfaceGroupThresholdSettings = this.getInterfaceGroupThresholdSettings(settingsType);
                operationData.put("interfaceGroupThresholdSettingsData",interfaceGroupThresholdSettings);
                // The group name travels both as the lookup key for the threshold data and as a
                // top-level "groupName" entry.
                operationData.put("groupName",settingsType);
                operationData.put("configurationUID", configurationUID);
                return operationData;
            case "DeviceDownSettingsGroup":
                //Group
                 Map deviceDownSettingsGroup = this.getDeviceDownSettings(settingsType);
                operationData.put("deviceDownSettingsData",deviceDownSettingsGroup);
                operationData.put("configurationUID", configurationUID);
                 return operationData;
            default:
        }
        return operationData;
    }

    /**
     * Builds the body of a delete request. A mail delete always targets the secondary server: the
     * UID is stamped "MailServerSettingsSecond" and isDeleteSecondaryMailServer is set, whichever
     * mail UID came in. An SMS delete keeps the alias UID and passes settingsType as smsType; an
     * OAuth delete passes settingsType as oauthID.
     */
    private Map<String, Object> getSettingsDeleteProperties(String configurationUID, String settingsType) {
        Map<String, Object> operationData = new HashMap<String, Object>();
        switch (configurationUID) {
            case "MailServerSettings":
            case "MailServerSettingsSecond":
                operationData.put("configurationUID", "MailServerSettingsSecond");
                Properties propsMailServerSettings1 = new Properties();
                propsMailServerSettings1.setProperty("isDeleteSecondaryMailServer", "true");
                operationData.put("mailServerSettings", propsMailServerSettings1);
                operationData.put("operation","DELETE");
                break;
            case "SMSServerSettings":
            case "Twilio":
            case "SMPP":
            case "Custom":
            case "Clickatell":
            case "SMSEagle":
                operationData.put("configurationUID", configurationUID);
                Properties propsSmsServerSettings = new Properties();
                propsSmsServerSettings.setProperty("smsType", settingsType);
                propsSmsServerSettings.setProperty("operation","DELETE");
                operationData.put("smsServerSettings", propsSmsServerSettings);
                operationData.put("operation","DELETE");
                break;
            case "OAuthProvider":
                operationData.put("configurationUID", "OAuthProvider");
                Properties props = new Properties();
                props.setProperty("oauthID", settingsType);
                operationData.put("OAuthSettings", props);
                operationData.put("operation","DELETE");
                break;
        }
        // When the SETTINGS_DELETE_CENTRAL_ONLY_ENABLED parameter is "true" (any case), the flag
        // added here makes setMailServerSettings and setSMSServerSettings skip the local deletion,
        // and makes setOAuthSettings keep the profile while marking it as not synced with central.
        if ("true".equalsIgnoreCase(NmsUtil.getParameter("SETTINGS_DELETE_CENTRAL_ONLY_ENABLED"))) {
        	operationData.put("isDeleteCentralOnly", "true");
        }
        return operationData;
    }

    /**
     * Reads three cleanup intervals and sends each as whole days in string form, e.g. a stored
     * interval of 2,592,000,000 becomes "30". The receiver parses hourlydata and dailydata back
     * with Integer.parseInt.
     */
    private Map<String, Object> getDBMaintenanceProperties() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("eventdata", "" + (this.dataMgmtHandler.getCleanupInterval(5) / this.day_in_milliseconds));
        result.put("hourlydata", "" + (this.dataMgmtHandler.getCleanupInterval(2) / this.day_in_milliseconds));
        result.put("dailydata", "" + (this.dataMgmtHandler.getCleanupInterval(3) / this.day_in_milliseconds));
        return result;
    }

    /**
     * Sends four graph display intervals and one cleanup interval as whole days, then the DEFAULT
     * graph display properties. Those properties are copied after the interval keys, so an entry
     * with the same name as one of them replaces it, while metricType is written last and always
     * ends up "DEFAULT".
     */
    private Map<String, Object> getGraphDisplaySettings() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("rawData", "" + (this.dataMgmtHandler.getGraphDisplayInterval(1) / this.day_in_milliseconds));
        result.put("hourlyData", "" + (this.dataMgmtHandler.getGraphDisplayInterval(2) / this.day_in_milliseconds));
        result.put("dailyData", "" + (this.dataMgmtHandler.getGraphDisplayInterval(3) / this.day_in_milliseconds));
        result.put("forecastData", "" + (this.dataMgmtHandler.getGraphDisplayInterval(20) / this.day_in_milliseconds));
        result.put("hourlyArchiveData", "" + (this.dataMgmtHandler.getCleanupInterval(2) / this.day_in_milliseconds));
        // The handler's map is cast to HashMap and cloned, so the loop walks a snapshot. There is
        // no try block here, so a ClassCastException or a null from getGraphDisplayProperties
        // propagates to the calling getAddData or getUpdateData.
        HashMap<String, String> graphDisplayProperties = (HashMap<String, String>) this.dataMgmtHandler.getGraphDisplayProperties("DEFAULT").clone();
        for (Map.Entry<String, String> entry : graphDisplayProperties.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        result.put("metricType", "DEFAULT");
        return result;
    }

    /**
     * If one of the three lookups throws, the exception is logged and the map is returned with
     * only the keys put before the failure; setDiscoverySettings on the probe reads all three
     * keys.
     */
    private Map<String, Object> getDiscoverySettings() {
        Map<String, Object> result = new HashMap<>();
        try {
            result.put("discProps", (Object) this.discoveryUtil.getDiscoveryProps());
            result.put("systemSettings", (Object) this.sysSettingsUtil.getDiscoverySettings());
            result.put("interfaceFilter", (Object) this.discoveryUtil.getDefIntfFilterMap());
        } catch (Exception exception) {
            OpManagerLogger.DISTERR.fail("An error occurred while fetching discovery settings :: " + exception.getMessage(), exception);
        }
        return result;
    }

    /**
     * Picks the primary or secondary entry from getMailServerDetailsMap. When that entry uses
     * OAuth with a non-empty oauthID, an add request for that OAuth profile is sent to this
     * manager's probes before the mail payload is returned, so the probe receives the profile the
     * mail settings refer to. If the requested entry does not exist, props is null, the
     * NullPointerException is logged, and the result has no mailServerSettings key.
     */
    private Map<String, Object> getMailServerSettings(String isSecondary) {
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Properties> mailServerDetails = getMailServerDetailsMap();
        try {
            if ("true".equalsIgnoreCase(isSecondary)) {
                Properties props = mailServerDetails.get("secondary");
                if(!props.isEmpty() && "true".equalsIgnoreCase(props.getProperty("isOAuth"))) {
                    String oauthID = props.getProperty("oauthID");
                    if(oauthID != null && !oauthID.isEmpty()) {
                        Map identifiers = new HashMap();
                        identifiers.put("CONFIGURATIONUID", "OAuthProvider");
                        identifiers.put("SETTINGSTYPE", oauthID);
                        CCHandler.getInstance().processRequest("SETTINGS", "add", this.getProbes(), identifiers);
                    }
                }
                // This converts a copy of the cached Properties object, so NmsUtil's shared hash
                // entry keeps its boolean values.
                props = (Properties) props.clone();
                // The copy goes out with securemode, tlsMode and requiresauth as "on" or "off".
                this.convertBooleanToToggle(props);
                result.put("mailServerSettings", props);
            } else {
                Properties props = mailServerDetails.get("primary");
                if(!props.isEmpty() && "true".equalsIgnoreCase(props.getProperty("isOAuth"))) {
                    String oauthID = props.getProperty("oauthID");
                    if(oauthID != null && !oauthID.isEmpty()) {
                        Map identifiers = new HashMap();
                        identifiers.put("CONFIGURATIONUID", "OAuthProvider");
                        identifiers.put("SETTINGSTYPE", oauthID);
                        CCHandler.getInstance().processRequest("SETTINGS", "add", this.getProbes(), identifiers);
                    }
                }
                props = (Properties) props.clone();
                this.convertBooleanToToggle(props);
                result.put("mailServerSettings", props);
            }
        } catch (Exception exception) {
            OpManagerLogger.DISTERR.fail("An error occurred while fetching mail server settings :: " + exception.getMessage(), exception);
        }
        return result;
    }

    /**
     * Rewrites three flags in place: "true" in any case becomes "on" and anything else becomes
     * "off", including a missing key, which is then added. For example securemode="TRUE" gives
     * "on" and an absent tlsMode gives tlsMode="off". A null or empty object is left untouched.
     */
    private void convertBooleanToToggle(Properties props) {
        if (props == null || props.isEmpty()) {
        	return;
        }
        props.setProperty("securemode", "true".equalsIgnoreCase(props.getProperty("securemode")) ? "on" : "off");
        props.setProperty("tlsMode", "true".equalsIgnoreCase(props.getProperty("tlsMode")) ? "on" : "off");
        props.setProperty("requiresauth", "true".equalsIgnoreCase(props.getProperty("requiresauth")) ? "on" : "off");
    }

    /**
     * Reads the SMS settings for one gateway kind and tags them with smsType. SMPP and Custom are
     * checked first; other kinds are read only when SMSUtility reports them as a supported
     * gateway. For an unrecognised kind the empty Properties created above are still put under
     * smsServerSettings, so the result is empty only when an exception was caught.
     */
    private Map<String, Object> getSMSServerSettings(String smsType) {
        Map<String, Object> result = new HashMap<String, Object>();
        Properties smsProps = new Properties();
        try {
            if ("SMPP".equalsIgnoreCase(smsType)) {
                smsProps = this.convertJSONToProperties(SMSUtility.getInstance().getSMPPSettingsJSON());
                smsProps.put("smsType", "SMPP");
            } else if ("Custom".equalsIgnoreCase(smsType)) {
                Properties gwyProps = this.convertJSONToProperties(SMSUtility.getInstance().getGatewaySMSSettings());
                // Custom gateway settings are renamed to the field names the probe side expects
                // rather than sent as stored.
                smsProps = this.getCustomSmsServerProps(gwyProps);
                smsProps.put("smsType", "Custom");
            } else if (SMSUtility.getInstance().isGatewaySupported(smsType)) {
                smsProps = this.convertJSONToProperties(SMSUtility.getInstance().getInBuiltSMSSettingsJSON(smsType));
                smsProps.put("smsType", smsType);
            }
            result.put("smsServerSettings", smsProps);
        } catch (Exception exception) {
            OpManagerLogger.DISTERR.fail("An error occurred while fetching SMS server settings :: " + exception.getMessage(), exception);
        }
        return result;
    }

    /**
     * Maps stored gateway keys onto outgoing names with defaults: request_parameters becomes
     * requestParams, request_headers becomes headers and Content-Type becomes contentType. Missing
     * values fall back, e.g. no method gives "POST", no content type gives
     * "application/x-www-form-urlencoded", no authtype gives "none" and no unicode gives "false".
     */
    private Properties getCustomSmsServerProps(Properties smsProps) {
        Properties customSmsProps = new Properties();
        customSmsProps.setProperty("method", smsProps.getProperty("method", "POST"));
        customSmsProps.setProperty("url", smsProps.getProperty("url", ""));
        customSmsProps.setProperty("requestParams", smsProps.getProperty("request_parameters", ""));
        customSmsProps.setProperty("headers", smsProps.getProperty("request_headers", ""));
        customSmsProps.setProperty("contentType", smsProps.getProperty("Content-Type", "application/x-www-form-urlencoded"));
        customSmsProps.setProperty("unicode", smsProps.getProperty("unicode", "false"));
        customSmsProps.setProperty("authtype", smsProps.getProperty("authtype", "none"));
        customSmsProps.setProperty("username", smsProps.getProperty("username", ""));
        customSmsProps.setProperty("password", smsProps.getProperty("password", ""));
        return customSmsProps;
    }

    /**
     * Either sends just a reset flag or sends the current rebrand properties plus the raw bytes of
     * two image files under the install root. If reading a file fails, the exception is logged and
     * the result may already hold rebrandProps and headerImage but lack the later entries.
     * setRebranding passes the whole map to handleFileLevelChanges.
     */
    private Map<String, Object> getRebranding(String isRebrandReset) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            if ("true".equalsIgnoreCase(isRebrandReset)) {
                Properties props = new Properties();
                props.setProperty("isRebrandReset", "true");
                result.put("rebrandProps", props);
            } else {
                Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
                result.put("rebrandProps", rebrandProps);
                result.put("headerImage", Files.readAllBytes(new File(NmsUtil.AIM_ROOT + FileConstants.FLUIDICV2_IMG_DIR + "opmanager_logo_report.gif").toPath()));
                result.put("bgImage", Files.readAllBytes(new File(NmsUtil.AIM_ROOT + FileConstants.FLUIDICV2_IMG_DIR + "login" + File.separator + "login-bg.png").toPath()));
            }
        } catch (Exception exception) {
            OpManagerLogger.DISTERR.fail("An error occurred while fetching rebranding settings :: " + exception.getMessage(), exception);
        }
        return result;
    }

    /**
     * oauthID must parse as a long; a value such as the "dummy" default throws
     * NumberFormatException, which is logged and leaves the result empty. An ID with no profile
     * also yields an empty map. oauthDetailsHash is looked up with the Long, so the key type must
     * match how that hash stores its entries.
     */
    private Map<String, Object> getOAuthSettings(String oauthID) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            Long OAuthID = Long.parseLong(oauthID);
            boolean isOAuthExist = OAuthUtil.getInstance().isOAuthProfileExist(OAuthID);
            if (!isOAuthExist) {
                return new HashMap<String, Object>();
            }
            Properties props = (Properties) OAuthUtil.getInstance().oauthDetailsHash.get(OAuthID);
            result.put("OAuthSettings", props);
        } catch (Exception exception) {
            OpManagerLogger.DISTERR.fail("An error occurred while fetching OAuth settings :: " + exception.getMessage(), exception);
        }
        return result;
    }

    /**
     * Renames the stored lowercase proxy keys to the capitalised names used on the probe, with ""
     * for any missing value, and marks proxyEnabled "true" whenever any proxy properties exist.
     * With no stored properties an empty Properties is sent, which setProxyServerSettings on the
     * probe skips.
     */
    private Map<String, Object> getProxyServerSettings() {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            Properties props = APIUtil.getInstance().getProxyProps();
            Properties proxyProps = new Properties();
            if (props == null || props.isEmpty()) {
                result.put("proxyServerSettings", proxyProps);
                return result;
            }
            proxyProps.setProperty("Host", props.getProperty("host", ""));
            proxyProps.setProperty("UserName", props.getProperty("username", ""));
            proxyProps.setProperty("Password", props.getProperty("password", ""));
            proxyProps.setProperty("Port", props.getProperty("port", ""));
            proxyProps.setProperty("noproxyhostlist", props.getProperty("noproxyhostlist", ""));
            proxyProps.setProperty("proxyEnabled", "true");
            result.put("proxyServerSettings", proxyProps);
        } catch (Exception exception) {
            OpManagerLogger.DISTERR.fail("An error occurred while fetching Proxy server settings :: " + exception.getMessage(), exception);
        }
        return result;
    }

    /**
     * The type string is split on commas. "global" reads the global polling configuration; any
     * other first element is treated as a group, its second element parsed as the entity ID, e.g.
     * "group,42" reads the alarm settings for 42 and tags them entityType "group" and entityIDs
     * "42". A non-global value without a comma, a non-numeric ID or a null type throws inside the
     * try and returns an empty map.
     */
    private Map getDeviceDownSettings(String type){
        Map deviceDownSettings = new HashMap();
        try {

            String[] ddsTypeData = type.split(",");
            String ddstype = ddsTypeData[0];

            if(ddstype.equals("global")){
                deviceDownSettings = StatusPollUtil.getDevicePollingConfigurations();
                deviceDownSettings.put("entityType", "global");
            }
            else{
                String entityID = ddsTypeData[1];
                Map devicePollingMap=AvailabilityUtil.getInstance().getDeviceDownAlarmSettings(Long.valueOf(entityID));
                devicePollingMap.put("entityType","group");
                devicePollingMap.put("entityIDs",entityID);
                deviceDownSettings = devicePollingMap;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return deviceDownSettings;
    }

    private Map getInterfaceSeveritySettings(String type){
        Map interfaceSeveritySettings = new HashMap();
        try {
            // An exception from the lookup is printed and an empty map is returned in its place.
            interfaceSeveritySettings = IntfTemplatesDBUtil.getInstance().getInterfaceSeverity();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return interfaceSeveritySettings;
    }

    /**
     * Starts from the group's threshold map and merges in the interface threshold values read
     * through a database connection for that group's ID. A failureThreshold of "" is replaced by
     * "1". If failureThreshold is absent, the String comparison throws NullPointerException, the
     * inner catch prints it, and the already merged values are kept without that default.
     */
    private Map getInterfaceGroupThresholdSettings(String groupName){
        Map interfaceGroupThresholdSettings = new HashMap();
        try {
            Map responseMap = LogicalGroupUtil.getInstance().getGroupThreshold(groupName);

            Connection conn = null;
            DataSet dataSet = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                dataSet = LogicalGroupUtil.getInstance().getGroupEditIntfThresholdDObjForInterface(LogicalGroupUtil.getInstance().getGroupId(groupName), conn);
                if (dataSet != null) {
                    responseMap.putAll(IntfTemplatesDBUtil.getInstance().showValuesForInterfaceThreshold(dataSet, LogicalGroupUtil.getInstance().getGroupId(groupName)));

                    if (((String) responseMap.get("failureThreshold")).equals("")) {
                        responseMap.put("failureThreshold", "1");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }

            interfaceGroupThresholdSettings = responseMap;
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return interfaceGroupThresholdSettings;
    }

    /**
     * Converts each JSON value to its string form: strings as they are, booleans and numbers
     * through String.valueOf, and anything else through toString, so a nested object becomes its
     * JSON text. For example {"port":2775,"ssl":true} yields port="2775" and ssl="true". A null
     * argument throws NullPointerException.
     */
    private Properties convertJSONToProperties(JSONObject json) {
        Properties props = new Properties();
        Iterator<String> keys = json.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof String) {
                props.setProperty(key, (String) value);
                continue;
            }
            if (value instanceof Boolean) {
                props.setProperty(key, String.valueOf(value));
                continue;
            }
            if (value instanceof Number) {
                props.setProperty(key, String.valueOf(value));
                continue;
            }
            props.setProperty(key, value.toString());
        }
        return props;
    }

    /**
     * Key 1 becomes "primary" and every other key becomes "secondary"; if several non-1 keys
     * exist, the one the iterator returns last wins. The Properties placed in the map are the
     * objects held by NmsUtil.mailServerDetailsHash, which is why getMailServerSettings clones
     * before converting. Keys must be Integers, or the cast throws ClassCastException.
     */
    private Map<String, Properties> getMailServerDetailsMap() {
        Map<String, Properties> mailServerDetails = new HashMap<>();
        Properties props = new Properties();
        Iterator itr = NmsUtil.mailServerDetailsHash.keySet().iterator();
        while (itr.hasNext()) {
            int key = (Integer) itr.next();
            props = (Properties) NmsUtil.mailServerDetailsHash.get(key);
            if(key == 1) {
                mailServerDetails.put("primary", props);
            } else {
                mailServerDetails.put("secondary", props);
            }
        }
        return mailServerDetails;
    }

    /**
     * Applies a payload received from central on this probe. The UID is recorded first so that
     * getAuditModule, called by doAudit at the end, resolves the right module. For most settings,
     * when isProbeModifiedMap shows a local change, the sync value for that setting is turned off
     * before the central data is applied; for mail and SMS a DELETE in that state is dropped and
     * the method returns without writing an audit entry.
     */
    @Override
    public void processCentralRequest(Object operationData) {
        String configurationUID = (String) ((Map) operationData).get("configurationUID");
        this.setConfigurationUID(configurationUID);
		String userName = (String) ((Map) operationData).get("UserDetails");
        CCHandler ccHandler = CCHandler.getInstance();
        try {
            // isProbeModifiedMap.get returns a Boolean that is unboxed in each condition, so a
            // missing entry throws NullPointerException; that and any setter exception are caught
            // below, logged and audited as "failed".
            switch (configurationUID) {
                case "DBMaintenance":
                    if (ccHandler.isProbeModifiedMap.get("DBMaintenance")) {
                        EESettingsSyncUtil.getInstance().modifySettingsSyncValue("DBMaintenance", false);
                    }
                    this.setDBMaintenanceData((Map<String, Object>) operationData);
                    break;
                case "GraphDisplaySettings":
                    if (ccHandler.isProbeModifiedMap.get("GraphDisplaySettings")) {
                        EESettingsSyncUtil.getInstance().modifySettingsSyncValue("GraphDisplaySettings", false);
                    }
                    this.setGraphDisplayProperties((Map<String, Object>) operationData);
                    break;
                case "DiscoverySettings":
                    if (ccHandler.isProbeModifiedMap.get("DiscoverySettings")) {
                        EESettingsSyncUtil.getInstance().modifySettingsSyncValue("DiscoverySettings", false);
                    }
                    this.setDiscoverySettings((Map<String, Object>) operationData);
                    break;
                case "MailServerSettings":
                case "MailServerSettingsSecond":
                    if (ccHandler.isProbeModifiedMap.get("MailServerSettings")) {
                        // Both mail UIDs share the MailServerSettings modified flag, since
                        // getSettingsProperties stamps them alike.
                        String operation = ((Map<String, Object>) operationData).get("operation").toString();
                        if ("DELETE".equalsIgnoreCase(operation)) {
                            OpManagerLogger.DISTERR.fail("SettingsCCImpl :: processCentralRequest :: Delete operation skipped because local settings have changed.", null);
                            return;
                        }
                        EESettingsSyncUtil.getInstance().modifySettingsSyncValue("MailServerSettings", false);
                    }
                    this.setMailServerSettings((Map<String, Object>) operationData);
                    break;
                case "SMSServerSettings":
                case "Twilio":
                case "SMPP":
                case "Custom":
                case "Clickatell":
                case "SMSEagle":
                    if (ccHandler.isProbeModifiedMap.get("SMSServerSettings")) {
                        String operation = ((Map<String, Object>) operationData).get("operation").toString();
                        if ("DELETE".equalsIgnoreCase(operation)) {
                            OpManagerLogger.DISTERR.fail("SettingsCCImpl :: processCentralRequest :: Delete operation skipped because local settings have changed.", null);
                            return;
                        }
                        EESettingsSyncUtil.getInstance().modifySettingsSyncValue("SMSServerSettings", false);
                    }
                    this.setSMSServerSettings((Map<String, Object>) operationData);
                    break;
                case "Rebranding":
                    if (ccHandler.isProbeModifiedMap.get("Rebranding")) {
                        EESettingsSyncUtil.getInstance().modifySettingsSyncValue("Rebranding", false);
                    }
                    this.setRebranding((Map<String, Object>) operationData);
                    break;
                case "OAuthProvider":
                    if (ccHandler.isProbeModifiedMap.get("OAuthProvider")) {
                        EESettingsSyncUtil.getInstance().modifySettingsSyncValue("OAuthProvider", false);
                    }
                    this.setOAuthSettings((Map<String, Object>) operationData);
                    break;
                case "ProxyServerSettings":
                    if (ccHandler.isProbeModifiedMap.get("ProxyServerSettings")) {
                        EESettingsSyncUtil.getInstance().modifySettingsSyncValue("ProxyServerSettings", false);
                    }
                    this.setProxyServerSettings((Map<String, Object>) operationData);
                    break;
                case "DeviceDownSettings":
                	if (ccHandler.isProbeModifiedMap.get("DeviceDownSettings")) {
						if(configurationUID.equals("DeviceDownSettings")) {
							EESettingsSyncUtil.getInstance().modifySettingsSyncValue("DeviceDownSettings", false);
						}
					}
                    this.setDeviceDownSettings((Map<String, Object>)((Map<String, Object>) operationData).get("deviceDownSettingsData"));
                    break;
                case "InterfaceSeveritySettings":
                    if (ccHandler.isProbeModifiedMap.get("InterfaceSeveritySettings")) {
                        EESettingsSyncUtil.getInstance().modifySettingsSyncValue("InterfaceSeveritySettings", false);
                    }
                    this.setInterfaceSeveritySettings((Map<String, Object>)((Map<String, Object>) operationData).get("interfaceSeveritySettingsData"));
                    break;
                // Group threshold and group device-down payloads are applied without consulting
                // isProbeModifiedMap, so they never turn the sync value off.
                case "InterfaceGroupThresholdSettings":
                    this.setInterfaceGroupThresholdSettings((Map<String, Object>)((Map<String, Object>) operationData).get("interfaceGroupThresholdSettingsData"));
                    break;
                case "DeviceDownSettingsGroup":
                    // The payload's deviceDownSettingsData map is handed over as is; its
                    // entityType decides between the global and per-entity paths in
                    // setDeviceDownSettings.
                    this.setDeviceDownSettings((Map<String, Object>)((Map<String, Object>) operationData).get("deviceDownSettingsData"));
                default:
                    break;
            }
        } catch (Exception exception) {
            OpManagerLogger.DISTERR.fail("An error occurred while processing the central reqeust in the probe :: " + exception.getMessage(), exception);
            this.doAudit(this.getAuditModule(), "SETTINGS", "failed", configurationUID, userName);
        }
		this.doAudit(this.getAuditModule(), "SETTINGS", "update", configurationUID, userName);
    }

    /**
     * Applies discovery settings in a fixed order: system settings are stored, then the static
     * flags that depend on them are refreshed, then the default interface filter, then the joined
     * discovery property names. Raw system-setting values are normalised to String[]: a String
     * becomes a one-element array and values of any other type, such as a Boolean, are dropped.
     */
    private void setDiscoverySettings(Map<String, Object> settings) {
        List<Map<String, Object>> discoveryProps = (List<Map<String, Object>>) settings.get("discProps");
        Map<String, Object> interfaceFilterData = (Map<String, Object>) settings.get("interfaceFilter");
        Map<String, Object> rawSystemSettings = (Map<String, Object>) settings.get("systemSettings");
        Map<String, String[]> systemSettings = new HashMap<>();
        for (Map.Entry<String, Object> entry : rawSystemSettings.entrySet()) {
            Object val = entry.getValue();
            if (val instanceof String[]) {
                systemSettings.put(entry.getKey(), (String[]) val);
            } else if (val instanceof String) {
                systemSettings.put(entry.getKey(), new String[]{(String) val});
            }
        }
        SystemSettingsUtil.getInstance().updateSystemSettings(systemSettings, "DiscoverySettings");
        this.updateDiscoverySettingsDependentVariables(systemSettings);
        Map<String, String> interfaceFilters = new HashMap<>();
        // Exactly these four filter keys are copied; a missing key is stored with a null value and
        // a non-String value throws ClassCastException.
        String[] intfKeys = {"intfTypeIds", "intfAdminStatus", "intfOperStatus", "discovery"};
        for (String key : intfKeys) {
            String val = (String) interfaceFilterData.get(key);
            interfaceFilters.put(key, val);
        }
        this.discoveryUtil.updateDefaultIntfDiscFilter(interfaceFilters);
        StringBuilder sb = new StringBuilder();
        // Only entries whose "selected" is Boolean.TRUE and whose name is non-null are joined; a
        // string "true" does not count. For example a, b and c with selected true, false and true
        // give "a,c".
        for (Map<String, Object> prop : discoveryProps) {
            boolean selected = Boolean.TRUE.equals(prop.get("selected"));
            String name = (String) prop.get("name");
            if (selected && name != null) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(name);
            }
        }
        String discoveryPropertiesStr = sb.toString();
        if (discoveryPropertiesStr.isEmpty()) {
            discoveryPropertiesStr = "";
        }
        this.discoveryUtil.updateDiscoveryProps(discoveryPropertiesStr);
    }

    /**
     * Refreshes static discovery flags from the new settings. The external-node value only
     * triggers an audit entry when it differs from DiscoveryUtil.discoverExternalNode;
     * Boolean.parseBoolean treats anything but "true" in any case as false. For the trap, NCM,
     * IPAM and Meraki keys, an absent key keeps the current flag, while a present key sets TRUE
     * for "true" in any case and FALSE otherwise. loadDiscoverySettings runs last, after all four
     * flags are assigned.
     */
    private void updateDiscoverySettingsDependentVariables(Map<String, String[]> systemSettings) {

        Object extNodeObj = systemSettings.get("DISCOVER_EXTERNAL_NODE");
        String extNodeStr = null;
        if (extNodeObj instanceof String[]) {
            String[] arr = (String[]) extNodeObj;
            if (arr.length > 0) {
                extNodeStr = arr[0];
            }
        } else if (extNodeObj instanceof String) {
            extNodeStr = (String) extNodeObj;
        }
        if (extNodeStr != null) {
            boolean val = Boolean.parseBoolean(extNodeStr);
            if (val != DiscoveryUtil.discoverExternalNode) {
                String eventStr = val ? "webclient.discovery.settings.externalNode" : "webclient.discovery.settings.externalNode.disable";
                Properties auditData = new Properties();
                // The operation ID comes from the auditOperations table; LEVEL and MOID are stored
                // as Integer objects with put, since setProperty accepts only strings.
                auditData.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get("webclient.audit.updatesyssettings"));
                auditData.put("TIME", "" + System.currentTimeMillis());
                auditData.put("LEVEL", 3);
                auditData.put("MOID", -1);
                auditData.put("DESCRIPTION", NmsUtil.GetString(eventStr));
                AuditUtil.getInstance().auditEntry(auditData);
            }
        }

        Object trapObj = systemSettings.get("discoverDeviceThroughTrap");
        TrapStore.trapDiscoveryState = (trapObj != null)
                ? ("true".equalsIgnoreCase(this.getFirstValue(trapObj)) ? Boolean.TRUE : Boolean.FALSE)
                : TrapStore.trapDiscoveryState;

        Object ncmObj = systemSettings.get("addDeviceToNCM");
        // When NmsUtil.isNCM is true the flag becomes TRUE whatever value was sent, but only if
        // the key is present at all; addToIPAM below follows the same rule with NmsUtil.isOpUtils.
        DiscoveryUtil.addToNCM = (ncmObj != null)
                ? (NmsUtil.isNCM || "true".equalsIgnoreCase(this.getFirstValue(ncmObj)) ? Boolean.TRUE : Boolean.FALSE)
                : DiscoveryUtil.addToNCM;

        Object ipamObj = systemSettings.get("addDeviceToIPAM");
        DiscoveryUtil.addToIPAM = (ipamObj != null)
                ? (NmsUtil.isOpUtils || "true".equalsIgnoreCase(this.getFirstValue(ipamObj)) ? Boolean.TRUE : Boolean.FALSE)
                : DiscoveryUtil.addToIPAM;

        Object merakiObj = systemSettings.get("MERAKI_RESTAPI_AVAILABILITY_MONITORING");
        DiscoveryUtil.merakiRestAPIAvailabilityMonitoring = (merakiObj != null)
                ? ("true".equalsIgnoreCase(this.getFirstValue(merakiObj)) ? Boolean.TRUE : Boolean.FALSE)
                : DiscoveryUtil.merakiRestAPIAvailabilityMonitoring;
        DiscoveryUtil.loadDiscoverySettings();
    }

    /**
     * Returns the first array element, the string itself, or null for an empty array or any other
     * type. A null makes the "true".equalsIgnoreCase checks above false, so an empty array sets a
     * flag to FALSE rather than keeping it.
     */
    private String getFirstValue(Object val) {
    if (val instanceof String[]) {
        String[] arr = (String[]) val;
        return arr.length > 0 ? arr[0] : null;
    } else if (val instanceof String) {
        return (String) val;
    }
    return null;
}
    /**
     * The raw-data interval is not taken from the payload but read from the local cleanup
     * interval, in whole days. Only hourly < daily is checked; hourlydata and dailydata must be
     * integer strings, and a parse failure propagates to processCentralRequest. If hourly is below
     * the current forecast display interval, the forecast display is lowered to the hourly value
     * first. Example: hourly 30, daily 365, forecast 60 sets the forecast to 30 and then saves;
     * hourly 400, daily 365 saves nothing and logs the failure.
     */
    private void setDBMaintenanceData(Map<String, Object> settings) throws Exception {
        String rawData = String.valueOf(this.dataMgmtHandler.getCleanupInterval(1) / this.day_in_milliseconds);
        String eventData = (String) settings.get("eventdata");
        String hourlyData = (String) settings.get("hourlydata");
        String dailyData = (String) settings.get("dailydata");
        int hourlyDataInt = Integer.parseInt(hourlyData);
        int dailyDataInt = Integer.parseInt(dailyData);
        if (hourlyDataInt < dailyDataInt) {
            long forecastData = this.dataMgmtHandler.getGraphDisplayInterval(20) / this.day_in_milliseconds;
            if (hourlyDataInt < forecastData) {
                Properties forecastDataProps = new Properties();
                forecastData = hourlyDataInt;
                forecastDataProps.setProperty("ID", "20");
                forecastDataProps.setProperty("TABLETYPE", "FORECAST_TREND");
                forecastDataProps.setProperty("DISPLAYINTERVAL", "" + forecastData);
                forecastDataProps.setProperty("DISPLAYUNIT", "DAYS");
                Properties props = new Properties();
                props.put("graphDisplayForecast", forecastDataProps);
                this.dataMgmtHandler.updateGraphDisplayStats(props);
            }
            Properties dbMaintenanceProps = new Properties();
            dbMaintenanceProps.setProperty("rawdata", rawData);
            dbMaintenanceProps.setProperty("eventdata", eventData);
            dbMaintenanceProps.setProperty("hourlydata", hourlyData);
            dbMaintenanceProps.setProperty("dailydata", dailyData);
            APIUtil.getInstance().setDBMaintenanceData(dbMaintenanceProps);
        } else {
            OpManagerLogger.DISTERR.fail("Invalid DB Maintenance settings: raw < hourly < daily condition not met.", new Exception("Invalid DB Maintenance settings"));
        }
    }

    /**
     * Requires raw < hourly < daily and silently returns otherwise. The forecast must also not
     * exceed the local hourly archive interval in days: raw 1, hourly 7, daily 30, forecast 15
     * with an archive of 30 is saved, while forecast 45 is logged and rejected. Every display key
     * read below must be a non-null String, since Properties.setProperty throws
     * NullPointerException for a null value.
     */
    private void setGraphDisplayProperties(Map<String, Object> settings) {
        String rawData = (String) settings.get("rawData");
        String hourlyData = (String) settings.get("hourlyData");
        String dailyData = (String) settings.get("dailyData");
        String forecastData_String = (String) settings.get("forecastData");
        int hourlyDataInt = Integer.parseInt(hourlyData);
        int dailyDataInt = Integer.parseInt(dailyData);
        int rawDataInt = Integer.parseInt(rawData);
        int forecastData = Integer.parseInt(forecastData_String);
        if (rawDataInt < hourlyDataInt && hourlyDataInt < dailyDataInt) {
            long hourlyArchiveDataMillis = this.dataMgmtHandler.getCleanupInterval(2) / this.day_in_milliseconds;
            if (forecastData > hourlyArchiveDataMillis) {
                OpManagerLogger.DISTERR.fail("Forecast data (" + forecastData + ") cannot be greater than hourly archive data (" + hourlyArchiveDataMillis + ").", new Exception("Invalid Graph Display settings"));
                return;
            }
            Properties properties = new Properties();
            properties.setProperty("rawdata", rawData);
            properties.setProperty("hourlydata", hourlyData);
            properties.setProperty("dailydata", dailyData);
            properties.setProperty("forecastData", forecastData_String);
            properties.setProperty("graphHeight", (String) settings.get("graphHeight"));
            properties.setProperty("graphStyle", (String) settings.get("graphStyle"));
            properties.setProperty("graphPlottingType", (String) settings.get("graphPlottingType"));
            properties.setProperty("xAxisFormat", (String) settings.get("xAxisFormat"));
            properties.setProperty("yAxisPlacement", (String) settings.get("yAxisPlacement"));
            properties.setProperty("scaleType", (String) settings.get("scaleType"));
            properties.setProperty("legendPlacement", (String) settings.get("legendPlacement"));
            properties.setProperty("showThresholdLines", (String) settings.get("showThresholdLines"));
            properties.setProperty("showPoints", (String) settings.get("showPoints"));
            properties.setProperty("show95thPercentile", (String) settings.get("show95thPercentile"));
            properties.setProperty("smoothEdges", (String) settings.get("smoothEdges"));
            properties.setProperty("tableViewGroupingOnExport", (String) settings.get("tableViewGroupingOnExport"));
            properties.setProperty("metricType", (String) settings.get("metricType"));
            properties.setProperty("visualizeMissingData", (String) settings.get("visualizeMissingData"));
            // On success the change is audited and every eligible browser session is told to
            // reload graph settings through updateClientVar; on failure only the failure audit is
            // written.
            boolean isSetSuccess = this.dbUtil.setGraphDisplayStatsMaintenance(properties);
            Map auditOperations = OpManagerServerUtil.auditOperations;
            if (isSetSuccess) {
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.updategraphviewmaintenance"), NmsUtil.GetString("webclient.audit.updategraphdisplaystats.success"), 3, null);
                this.updateClientVar();
            } else {
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.updategraphviewmaintenance"), NmsUtil.GetString("webclient.audit.updategraphdisplaystats.failed"), 3, null);
                return;
            }
        }
        return;
    }

    /**
     * Marks the received properties as coming from a sync before using them. Only ADD and DELETE
     * are acted on here. ADD posts the mail configuration only when updateMailServerSettings
     * returns true. DELETE is skipped under central-only delete; otherwise the server at index 2
     * is removed when isDeleteSecondaryMailServer is "true", and the post-delete handler runs only
     * if that removal reports success. A delete payload without that flag throws
     * NullPointerException.
     */
    private void setMailServerSettings(Map<String, Object> settings) {
        Properties props = (Properties) settings.get("mailServerSettings");
        props.setProperty("isSettingsSync", "true");
        String operation = settings.get("operation").toString();
        if (operation.equals("ADD")) {
            OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to sync Mail Server settings received from central.");
            if (!RelationalMailServer.getInstance().updateMailServerSettings(props, false)) {
                return;
            }
            RelationalMailServer.getInstance().postMailServerConfig(props);
        } else if (operation.equals("DELETE")) {
        	if (settings.get("isDeleteCentralOnly") != null
					&& "true".equalsIgnoreCase(settings.get("isDeleteCentralOnly").toString())) {
				OpManagerLogger.printLog(1,
						"SettingsCCImpl :: Settings Sync :: Delete operation skipped because central-only delete is enabled.");
				return;
			}
            OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to delete mail server settings because of settings sync command from central.");
            if (props.getProperty("isDeleteSecondaryMailServer").equalsIgnoreCase("true")) {
                boolean status = RelationalMailServer.getInstance().deleteMailServerSettings(2, true);
                if (status) {
                    RelationalMailServer.getInstance().postDeleteSecondaryMailServerHandler();
                }
            }
        }
    }

    /**
     * ADD stores the settings, reloads the SMS configuration and, when the app-manager integration
     * is installed with token-based auth, pushes the settings for the payload's smsType. DELETE is
     * skipped under central-only delete or when smsType is empty, otherwise resets the Custom or
     * SMPP settings or deletes a supported built-in gateway. The plugin delete call then runs for
     * any non-empty smsType, whichever branch matched.
     */
    private void setSMSServerSettings(Map<String, Object> settings) throws Exception {
        String smsType;
        Properties props = (Properties) settings.get("smsServerSettings");
        String operation = settings.get("operation").toString();
        props.setProperty("isSettingsSync", "true");
        if (operation.equals("ADD")) {
            OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to sync SMS settings received from central.");
            SMSUtility.getInstance().addOrUpdateSMSSettings(props);
            SMSUtility.getInstance().loadSMSSettingsConfigurations();
            if(AppManagerAuthUtil.isAppManagerInstalled() && AppManagerAuthUtil.isAuthTokenBasedAPMPlugin) {
                OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to sync SMS settings received from central to probe's apm plugin");
                AppManagerRequestUtil.pushSmsServerConfiguration(props.getProperty("smsType"));
            }
        } else if (operation.equals("DELETE")) {
        	if (settings.get("isDeleteCentralOnly") != null
					&& "true".equalsIgnoreCase(settings.get("isDeleteCentralOnly").toString())) {
				OpManagerLogger.printLog(1,
						"SettingsCCImpl :: Settings Sync :: Delete operation skipped because central-only delete is enabled.");
				return;
			}
            OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to reset SMS server settings because of settings sync command from central.");
            smsType = props.getProperty("smsType");
            if (smsType == null || "".equals(smsType)) {
                return;
            }
            if ("Custom".equalsIgnoreCase(smsType)) {
                SMSUtility.getInstance().resetSMSSettings("GatewaySMSSettings", "SMS Gateway", true);
            } else if ("SMPP".equalsIgnoreCase(smsType)) {
                SMSUtility.getInstance().resetSMSSettings("SMPPSettings", "SMPP", true);
            } else if (SMSUtility.getInstance().isGatewaySupported(smsType)) {
                SMSUtility.getInstance().deleteInbuiltSMSSettings(smsType, true, true);
            }
            if(AppManagerAuthUtil.isAppManagerInstalled() && AppManagerAuthUtil.isAuthTokenBasedAPMPlugin) {
                OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to delete SMS settings in probe's apm plugin");
                AppManagerRequestUtil.deleteSmsServer(smsType);
            }
        }
    }

    /**
     * Empty properties are logged and ignored, matching what getProxyServerSettings sends when no
     * proxy is stored. The requester fields fall back to "Central" and "localhost" when missing.
     * ADD applies the settings as sent with proxyEnabled "true"; UPDATE forces proxyEnabled
     * "false" before applying, so an update from central turns the proxy off here.
     */
    private void setProxyServerSettings(Map<String, Object> settings) {
        Properties props = (Properties) settings.get("proxyServerSettings");
        if (props != null && !props.isEmpty()) {
        	props.setProperty("OPMUsername", (settings.get("OPMUsername") != null) ? settings.get("OPMUsername").toString() : "Central");
        	props.setProperty("IPAddress", (settings.get("IPAddress") != null) ? settings.get("IPAddress").toString() : "localhost");
            String operation = settings.get("operation").toString();
            props.setProperty("isSettingsSync", "true");
            if (operation.equals("ADD")) {
                OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to sync Proxy server settings received from central.");
                APIUtil.getInstance().configureProxySettings(props, false);
            } else if (operation.equals("UPDATE")) {
                props.setProperty("proxyEnabled", "false");
                OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to disable Proxy server settings because of settings sync command from central.");
                APIUtil.getInstance().configureProxySettings(props, true);
            }
        } else {
            OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Empty Proxy server settings received from central. So skipping the progress");
        }
    }

    /**
     * ADD applies the image bytes through handleFileLevelChanges using the whole payload, then
     * writes the rebrand properties and audits. UPDATE only restores the default branding when
     * rebrandProps holds isRebrandReset "true", which getRebranding sends for a reset; an UPDATE
     * carrying full branding data changes nothing here.
     */
    private void setRebranding(Map<String, Object> settings) {
        String operation = settings.get("operation").toString();
        if (operation.equals("ADD")) {
            OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to sync rebranding data received from central.");
            RebrandingUtil.getInstance().handleFileLevelChanges(settings);
            RebrandingUtil.getInstance().updateRebrandFile((Properties) settings.get("rebrandProps"));
            RebrandingUtil.getInstance().doAudit(true);
        } else if (operation.equals("UPDATE")) {
            OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to restore rebranding data to default because of settings sync command from central.");
            Properties rebrandProps = (Properties) settings.get("rebrandProps");
            if (rebrandProps.getProperty("isRebrandReset") != null && rebrandProps.getProperty("isRebrandReset").equalsIgnoreCase("true")) {
                APIDBUtil.getInstance().restoreRebrandProps();
                RebrandingUtil.getInstance().doAudit(true);
            }
        }
    }

    /**
     * The payload must hold an oauthID that parses as a long. Any operation starting with "ADD"
     * adds the provider when no profile with that ID exists and updates it otherwise. DELETE under
     * central-only delete keeps the profile and marks it as not synced with central. Otherwise the
     * provider is deleted only when isOAuthProfileUsed returns null or ""; a profile still in use
     * is kept and marked as not synced.
     */
    private void setOAuthSettings(Map<String, Object> settings) {
        Properties props = (Properties) settings.get("OAuthSettings");
        props.setProperty("isSettingsSync", "true");
        long oauthID = Long.parseLong(props.getProperty("oauthID"));
        String operation = settings.get("operation").toString();
        if (operation.startsWith("ADD")) {
            boolean isOAuthExist = OAuthUtil.getInstance().isOAuthProfileExist(oauthID);
            if (!isOAuthExist) {
                OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to add OAuth provider details received from central.");
                OAuthUtil.getInstance().addOAuthProvider(props);
            } else {
                OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to update OAuth provider details received from central.");
                OAuthUtil.getInstance().updateOAuthProvider(props);
            }
        } else if (operation.equals("DELETE")) {
        	if (settings.get("isDeleteCentralOnly") != null
					&& "true".equalsIgnoreCase(settings.get("isDeleteCentralOnly").toString())) {
				OpManagerLogger.printLog(1,
						"SettingsCCImpl :: Settings Sync :: Delete operation skipped because central-only delete is enabled; converted to probe-specific delete.");
				OAuthUtil.getInstance().updateSyncedWithCentral(oauthID, false);
				return;
			}
            OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Going to delete OAuth provider details received from central.");
            String usedModules = OAuthUtil.getInstance().isOAuthProfileUsed(oauthID);
            if (usedModules == null || usedModules.equals("")) {
                OAuthUtil.getInstance().deleteOAuthProvider(oauthID);
            } else {
                OpManagerLogger.printLog(1, "SettingsCCImpl :: Settings Sync :: Can't delete OAuth provider as it is used in " + usedModules);
                OAuthUtil.getInstance().updateSyncedWithCentral(oauthID, false);
            }
        }
    }

    /**
     * Poll counts must be Numbers, and String.valueOf turns any missing text value into "null".
     * The global path updates the polling configuration directly. Otherwise entityIDs holds
     * central's ID, which getProbeGroupID maps to this probe's group; devices come from
     * filterDevices on the original IDs when entityType is "device", else from the mapped group.
     * Any exception is caught and logged, so nothing is audited for a failed update.
     */
    private void setDeviceDownSettings(Map<String,Object> ddsdata){
        try{
            String entityType = String.valueOf(ddsdata.get("entityType"));
            int attentionPoll = ((Number)ddsdata.get("attentionPollCount")).intValue();
            int troublePoll = ((Number)ddsdata.get("troublePollCount")).intValue();
            int criticalPoll = ((Number)ddsdata.get("criticalPollCount")).intValue();
            String attentionMsg = String.valueOf(ddsdata.get("attentionMsg"));
            String troubleMsg = String.valueOf(ddsdata.get("troubleMsg"));
            String criticalMsg = String.valueOf(ddsdata.get("criticalMsg"));
            boolean isSuccess=false;
            HashSet<Long> moids= new HashSet<>();
            long entityID = -1;
            if(entityType.equals("global")){
                isSuccess = StatusPollUtil.updateDevicePollingConfigurations(attentionPoll,troublePoll,criticalPoll,attentionMsg,troubleMsg,criticalMsg);
            }
            else{
                String entityIDs = String.valueOf(ddsdata.get("entityIDs"));
                entityID = Long.valueOf(entityIDs);
                long probeEntityID = LogicalGroupSyncUtil.getInstance().getProbeGroupID(entityID);
                entityID = probeEntityID;
                String overWrite = String.valueOf(ddsdata.get("overWrite"));
                moids = "device".equals(entityType)? DeviceTopoUtil.getInstance().filterDevices(entityIDs) :LogicalGroupUtil.getInstance().getDevicesFromGroups(""+probeEntityID) ;
                if(moids.isEmpty()){
                    OpManagerLogger.DISTOUT.log("SettingsCCImpl :: setDeviceDownSettings :: No devices found for the given entityID: " + probeEntityID + " . Hence No device association happened." , 3);
                }
                Properties ddsProps = new Properties();
                HashMap<String,Integer> pollCounts = new HashMap<>();
                Properties sevMsgs = new Properties();
                // The existing alarm profile for the mapped group is looked up in
                // deviceDownAlarmConfigMap; with none, profileID is sent as "".
                Long configID = (Long) DevicePollingConfigurations.deviceDownAlarmConfigMap.get(probeEntityID);
                ddsProps.setProperty("profileID",configID != null ?""+configID:"");
                ddsProps.setProperty("entityType",entityType);
                ddsProps.setProperty("entityIDs",""+probeEntityID);
                ddsProps.setProperty("overWrite",overWrite != null ? overWrite : "");
                pollCounts.put("attentionPoll",attentionPoll);
                pollCounts.put("troublePoll",troublePoll);
                pollCounts.put("criticalPoll",criticalPoll);
                sevMsgs.setProperty("attentionPoll",attentionMsg);
                sevMsgs.setProperty("troublePoll",troubleMsg);
                sevMsgs.setProperty("criticalPoll",criticalMsg);

                isSuccess = AvailabilityUtil.getInstance().updateDeviceDownAlarmSettings(ddsProps,pollCounts,sevMsgs,moids);
            }
            // Group audits include the group display name and the mapped ID; the global path
            // reloads polling configurations and writes one audit entry, while the per-entity path
            // reloads alarm settings and writes one copy of the audit per device with its MOID, so
            // an empty device set writes an empty bulk list.
            if(isSuccess){
                Properties genAudit = new Properties();
                if("group".equals(entityType)){
                    String groupDisplayName = LogicalGroupUtil.getInstance().getDisplayName(entityID);
                    Object[] args = {attentionPoll,troublePoll,criticalPoll,attentionMsg,troubleMsg,criticalMsg,groupDisplayName,entityID};
                    genAudit = AvailabilityUtil.getInstance().getDDASAuditProps(args,true);
                }
                else{
                    Object[] args = {attentionPoll,troublePoll,criticalPoll,attentionMsg,troubleMsg,criticalMsg};
                    genAudit = AvailabilityUtil.getInstance().getDDASAuditProps(args,false);
                }
                if("global".equals(entityType)){
                    DevicePollingConfigurations.setDevicePollingConfigurations();
                    AuditUtil.getInstance().auditEntry(genAudit);
                }
                else{
                    DevicePollingConfigurations.loadDeviceDownAlarmSettings();
                    List<Properties> auditPropsList = new ArrayList<>();
                    for(Long moid : moids){
                        Properties auditProps = new Properties();
                        auditProps.putAll(genAudit);
                        auditProps.put("MOID",""+moid);
                        auditPropsList.add(auditProps);
                    }
                    AuditUtil.getInstance().addBulkAuditEntry(auditPropsList);
                }
            }
        }
        catch (Exception ex){
            OpManagerLogger.DISTERR.fail("An error occurred while setting Device Down Settings: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Reads the IntfSeverity map and keeps, for each entry whose value is itself a map, that map's
     * "Severity" under the same key; other values are skipped. For example {a={Severity=X}, b=Y}
     * yields {a=X}. The severities are saved, then applied to interface status, then interface
     * speeds are refreshed from custom fields. A missing IntfSeverity throws NullPointerException,
     * which is caught and logged.
     */
    private void setInterfaceSeveritySettings(Map<String, Object> settings){
        try{
            Map interfaceSevProps = (Map)settings.get("IntfSeverity");
            Map<Object,Object> severity = new HashMap<>();
            for (Object entryObj : interfaceSevProps.entrySet()) {
                Map.Entry entry = (Map.Entry)entryObj;
                Object id = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof Map) {
                    Object sev = ((Map) value).get("Severity");
                    severity.put(id, sev);
                }
            }
            IntfTemplatesDBUtil.getInstance().saveInterfaceSeverity(severity);
            OpManagerUtil.getInstance().setInterfaceStatus(severity);
            InterfaceHandlingDBUtil.getInstance().updateInterfaceSpeedFromCustomFields();

        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("An error occurred while setting Interface Severity Settings: " + ex.getMessage(), ex);
        }
    }
    /**
     * Flattens the payload into request-style strings, then swaps central's group identity for the
     * probe's: groupID is mapped to this probe's group name, and both groupName and groupID are
     * overwritten with the local values before the bulk update. A missing interval or
     * failureThreshold is passed on as "".
     */
    private void setInterfaceGroupThresholdSettings(Map<String, Object> settings){
        try{
            Map thresholdSettings = convertToRequestParamMap(settings);
            Long centralGroupID = settings.get("groupID")!=null? Long.valueOf(settings.get("groupID").toString()):null;
            String probeGroupName = LogicalGroupSyncUtil.getInstance().getProbeGroupName(centralGroupID);
            String interval = String.valueOf(thresholdSettings.get("interval"));
            String failureThreshold = String.valueOf(thresholdSettings.get("failureThreshold"));
            thresholdSettings.put("groupName",probeGroupName);
            thresholdSettings.put("groupID", LogicalGroupUtil.getInstance().getGroupId(probeGroupName));
            IntfTemplatesDBUtil.getInstance().updateInterfaceGroupThresholdInBulk(thresholdSettings,probeGroupName,interval,failureThreshold);
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("An error occurred while setting Interface Group Threshold Settings: " + ex.getMessage(), ex);
        }
    }
    /**
     * Copies fixed keys into a flat string map, renaming the abbreviated ones, e.g. utilThType
     * becomes utilizationThresholdType and utilRearm becomes utilizationRearmValue. Any missing
     * key becomes "". thresholdDetails, keyed by severity, supplies three values each for
     * utilisation, errors and discards.
     */
    public static Map<String, String> convertToRequestParamMap(Map<String, Object> data) {
        Map<String, String> params = new HashMap<>();
        params.put("groupID", getStr(data,"groupID"));
        params.put("intfEnabled", getStr(data,"intfEnabled"));
        params.put("interval", getStr(data,"interval"));
        params.put("failureThreshold", getStr(data,"failureThreshold"));
        params.put("statusPollEnabled", getStr(data,"statusPollEnabled"));
        params.put("statusPollFailureThreshold", getStr(data,"statusPollFailureThreshold"));
        params.put("enableIntfUtilTemplate", getStr(data,"enableIntfUtilTemplate"));
        params.put("enableIntfErrorTemplate", getStr(data,"enableIntfErrorTemplate"));
        params.put("enableIntfDiscTemplate", getStr(data,"enableIntfDiscTemplate"));
        params.put("utilizationThresholdType", getStr(data,"utilThType"));
        params.put("errorsThresholdType", getStr(data,"errorThType"));
        params.put("discardsThresholdType", getStr(data,"discThType"));
        params.put("utilizationRearmValue", getStr(data,"utilRearm"));
        params.put("errorsRearmValue", getStr(data,"errorRearm"));
        params.put("discardsRearmValue", getStr(data,"discRearm"));

        Map<String,Map<String,Object>> threshold = (Map<String,Map<String,Object>>) data.get("thresholdDetails");

        putThresholds(
        params,
        threshold,
        "utilThreshold",
        "utilizationThresholdValueForCritical",
        "utilizationThresholdValueForTrouble",
        "utilizationThresholdValueForAttention"
        );

        putThresholds(
        params,
        threshold,
        "errorThreshold",
        "errorsThresholdValueForCritical",
        "errorsThresholdValueForTrouble",
        "errorsThresholdValueForAttention"
        );

        putThresholds(
        params,
        threshold,
        "discThreshold",
        "discardsThresholdValueForCritical",
        "discardsThresholdValueForTrouble",
        "discardsThresholdValueForAttention"
        );


        return params;
        }

    /**
     * With no threshold details all three severity keys are set to "", so the output always holds
     * the same set of keys. Severity "1" fills the critical key, "2" the trouble key and "3" the
     * attention key.
     */
    private static void putThresholds(Map<String, String> params, Map<String, Map<String, Object>> threshold, String key, String criticalKey, String troubleKey, String attentionKey) {
        if (threshold == null) {
            params.put(criticalKey, "");
            params.put(troubleKey, "");
            params.put(attentionKey, "");
            return;
        }
        params.put(criticalKey, getThreshold(threshold, "1", key));
        params.put(troubleKey, getThreshold(threshold, "2", key));
        params.put(attentionKey, getThreshold(threshold, "3", key));
    }

    /**
     * Looks up the severity under the String key and then under the Integer key, since a map built
     * from parsed data may use numeric keys. For example {1={utilThreshold=90}} with severity "1"
     * and key utilThreshold returns "90"; a missing severity or value returns "".
     */
    private static String getThreshold(Map<String,Map<String,Object>> threshold, String severity, String key) {
        Map<String,Object> sev = threshold.get(severity);
        if (sev == null) {
            // try Number key if map uses Integer keys
            sev = threshold.get(Integer.valueOf(severity));
        }
        if (sev == null) return "";
        Object val = sev.get(key);
        return val == null ? "" : String.valueOf(val);
    }

    private static String getStr(Map<String, Object> data, String key) {
        Object val = data.get(key);
        return val == null ? "" : String.valueOf(val);
    }
    /**
     * Takes the UID from the "identifiers" JSON parameter, falling back to the configurationUID
     * parameter when identifiers is absent or empty or parses to an empty map; unparsable JSON
     * denies the request. Device-down and interface-severity settings need configurationWrite,
     * discovery accepts any of three write permissions, the listed general settings need
     * generalSettingsWrite, and any other UID, including the group variants, is denied. The
     * resolved UID must be non-null, or the switch throws NullPointerException.
     */
    @Override
    public boolean isAuthorizedRequest(ScopeValidationData validationData, HttpServletRequest request) {
        Long userID = validationData.getUserId();
        String identifiers = request.getParameter("identifiers");
        String configurationUID = null;
        if (identifiers != null && !identifiers.isEmpty()) {
            try {
                JSONObject identifiersJSON = new JSONObject(identifiers);
                Map identifiersMap = APIUtil.getInstance().JSONObjectToMap(identifiersJSON);
                configurationUID = identifiersMap != null && !identifiersMap.isEmpty() ? (String) identifiersMap.get("CONFIGURATIONUID") : request.getParameter("configurationUID");
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Error parsing identifiers in SettingsCCImpl: " + e.getMessage(), e);
                return false;
            }
        } else {
            configurationUID = request.getParameter("configurationUID");
        }
        Set<String> permission = ITOMAAAUtil.getPermissionsForUser(userID);
        switch (configurationUID) {
            case "DeviceDownSettings":
            case "InterfaceSeveritySettings":
                if (permission.contains("configurationWrite")) {
                    return true;
                }
                break;
            case "DBMaintenance":
            case "GraphDisplaySettings":
            case "SMSServerSettings":
            case "Twilio":
            case "SMPP":
            case "Custom":
            case "Clickatell":
            case "SMSEagle":
            case "Rebranding":
            case "OAuthProvider":
            case "ProxyServerSettings":
            case "MailServerSettings":
            case "MailServerSettingsSecond":
                if (permission.contains("generalSettingsWrite")) {
                    return true;
                }
                break;
            case "DiscoverySettings":
                if (permission.contains("generalSettingsWrite") || permission.contains("monitoringWrite")
                        || permission.contains("discoveryWrite")) {
                    return true;
                }
                break;
            default:
                return false;
        }

        return false;
    }


    /**
     * Sends every setting whose flag in CCHandler's default SETTINGS map is TRUE to the named
     * probe, each with a fresh identifiers map. A flag that is null throws on unboxing, which is
     * caught and logged and ends the loop for the remaining settings.
     */
    @Override
    public void initiateSync(String probeName) {
        OpManagerLogger.DISTOUT.log("SettingsCCImpl :: initiateSync :: Going to initiate sync for probe: " + probeName, 3);
        try {
            CCHandler ccHandler = CCHandler.getInstance();
            Map syncMap = ccHandler.defaultSyncConfigMap.get("SETTINGS");
            OpManagerLogger.DISTOUT.log("SettingsCCImpl :: initiateSync :: Sync map for SETTINGS : " + syncMap, 3);

            for (Object settingObj : syncMap.keySet()) {
                String setting = (String) settingObj;
                if ((Boolean) syncMap.get(setting)) {
                    Map identifiers = new HashMap();
                    identifiers.put("CONFIGURATIONUID", setting);
                    sendSyncRequestForSettings(ccHandler, identifiers, setting, probeName);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occurred while initiating sync for probe: " + probeName + " - " + e.getMessage(), e);
        }
        OpManagerLogger.DISTOUT.log("SettingsCCImpl :: initiateSync :: Successfully initiated sync for probe: " + probeName, 3);
    }

    /**
     * Chooses how many add requests a setting needs. The four plain settings go out once. Proxy
     * goes out only when the stored status is "true", and also when reading it throws. OAuth sends
     * one request per provider ID. SMS sends one per gateway kind, with the kind as both UID and
     * type. Device-down sends only the "global" configuration.
     */
    private void sendSyncRequestForSettings(CCHandler ccHandler, Map<String, Object> identifiers, String value, String probeName) {
        switch (value) {
            case "DBMaintenance":
            case "GraphDisplaySettings":
            case "Rebranding":
            case "DiscoverySettings":
                OpManagerLogger.DISTOUT.log("SettingsCCImpl :: initiateSync :: Going to sync settings : " + value + " for probe: " + probeName, 3);
                ccHandler.processRequest("SETTINGS", "add", new String[] { probeName }, identifiers);
                break;
            case "ProxyServerSettings":
                OpManagerLogger.DISTOUT.log("SettingsCCImpl :: initiateSync :: Going to sync settings : " + value + " for probe: " + probeName, 3);
                try {
                    Properties proxyServerProps = APIUtil.getInstance().getProxyProps();
                    if (proxyServerProps == null || proxyServerProps.getProperty("status") == null || !proxyServerProps.getProperty("status").equalsIgnoreCase("true")) {
                        break;
                    }
                } catch (Exception exception) {
                    OpManagerLogger.DISTERR.fail("SettingsCCImpl :: initiateSync :: Error while fetching proxy server settings for probe: " + probeName + " - " + exception.getMessage(), null);
                }
                ccHandler.processRequest("SETTINGS", "add", new String[] { probeName }, identifiers);
                break;
            case "OAuthProvider":
                OpManagerLogger.DISTOUT.log("SettingsCCImpl :: initiateSync :: Going to sync settings : " + value + " for probe: " + probeName, 3);
                Map oauthMap = OAuthUtil.getInstance().listOAuthProviders();
                for (Object oauthID : oauthMap.keySet()) {
                    identifiers.put("SETTINGSTYPE", oauthID.toString());
                    OpManagerLogger.DISTOUT.log("SettingsCCImpl :: initiateSync :: Going to sync settings : " + value + " : for ID : " + oauthID + " : for probe: " + probeName, 3);
                    ccHandler.processRequest("SETTINGS", "add", new String[] { probeName }, identifiers);
                }
                break;
            case "SMSServerSettings":
                List<String> smsTypes = Arrays.asList("SMPP", "Custom", "Clickatell", "Twilio", "SMSEagle");
                for (String smsType : smsTypes) {
                    Map<String, Object> smsSettings = this.getSMSServerSettings(smsType);
                    // The map is empty only when getSMSServerSettings caught an exception, since
                    // it adds smsServerSettings even for a kind with no stored settings.
                    if (smsSettings != null && !smsSettings.isEmpty()) {
                        identifiers.put("SETTINGSTYPE", smsType);
                        identifiers.put("CONFIGURATIONUID", smsType);
                        OpManagerLogger.DISTOUT.log("SettingsCCImpl :: initiateSync :: Going to sync settings : " + value + " : for smsType : " + smsType + " : for probe: " + probeName, 3);
                        ccHandler.processRequest("SETTINGS", "add", new String[] { probeName }, identifiers);
                    }
                }
                break;
            case "MailServerSettings":
                // Keys are sorted so the primary server (key 1) goes first and is sent before
                // SETTINGSTYPE is set, so it defaults to "dummy" and the primary is read. With
                // keys [1, 2], the first request is MailServerSettings and the second
                // MailServerSettingsSecond with SETTINGSTYPE "true".
                List<Integer> keys = new ArrayList<>(NmsUtil.mailServerDetailsHash.keySet());
                Collections.sort(keys);
                for (int key : keys) {
                    if (key != 1) {
                        identifiers.put("SETTINGSTYPE", "true");
                        identifiers.put("CONFIGURATIONUID", "MailServerSettingsSecond");
                    } else {
                        identifiers.put("CONFIGURATIONUID", "MailServerSettings");
                    }
                    OpManagerLogger.DISTOUT.log("SettingsCCImpl :: initiateSync :: Going to sync settings : " + value + " for probe: " + probeName, 3);
                    ccHandler.processRequest("SETTINGS", "add", new String[] { probeName }, identifiers);
                }
                break;
            case "DeviceDownSettings":
                OpManagerLogger.DISTOUT.log("SettingsCCImpl :: initiateSync :: Going to sync settings : " + value + " for probe: " + probeName, 3);
                identifiers.put("SETTINGSTYPE", "global");
                ccHandler.processRequest("SETTINGS", "add", new String[] { probeName }, identifiers);
                break;
            case "InterfaceSeveritySettings":
                OpManagerLogger.DISTOUT.log("SettingsCCImpl :: initiateSync :: Going to sync settings : " + value + " for probe: " + probeName, 3);
                ccHandler.processRequest("SETTINGS", "add", new String[] { probeName }, identifiers);
                break;
            default:
        }
    }

    /**
     * Sends {"opm_SetGraphDisplaySettingsUpdated":{"isGraphDisplaySettingsUpdated":"true"}} to
     * every open push session, skipping sessions whose HTTP session has userType "Customer". A
     * session without an httpSession user property throws NullPointerException, which is printed
     * and stops the loop for the sessions after it.
     */
    private void updateClientVar() {
        try {
            Properties clientVar = new Properties();
            clientVar.put("isGraphDisplaySettingsUpdated", "true");
            JSONObject dataObj = this.propertiesToJSONObject(clientVar);
            JSONObject notifObj = new JSONObject();
            notifObj.put("opm_SetGraphDisplaySettingsUpdated", (Object) dataObj);
            for (Session session : PNSProvider.getAllSessions().values()) {
                HttpSession httpSession = (HttpSession) session.getUserProperties().get("httpSession");
                if (httpSession.getAttribute("userType") != null && httpSession.getAttribute("userType").equals("Customer")) {
                    continue;
                }
                PNSProvider.sendToSession(session, notifObj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each entry into a JSON object, turning nested Properties values into nested JSON
     * objects recursively; other values are added as they are.
     */
    private JSONObject propertiesToJSONObject(Properties prop) throws Exception {
        JSONObject jsonObj = new JSONObject();
        for (Map.Entry entry : prop.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Properties) {
                value = this.propertiesToJSONObject((Properties) value);
            }
            jsonObj.put(entry.getKey().toString(), value);
        }
        return jsonObj;
    }

    /**
     * Maps the UID recorded by processCentralRequest to an audit module key; the SMS aliases, both
     * mail UIDs and both device-down UIDs share one key each, and an unmatched UID falls back to
     * the system-settings key. A null recorded UID throws NullPointerException in the switch.
     */
    @Override
    public String getAuditModule() {
        String configurationUID = this.getConfigurationUID();
        switch (configurationUID) {
            case "DBMaintenance":
                return "webclient.audit.updatedbmaintenance";
            case "GraphDisplaySettings":
                return "webclient.audit.updategraphviewmaintenance";
            case "DiscoverySettings":
                return "webclient.audit.updatesyssettings";
            case "ProxyServerSettings":
                return "webclient.audit.updateproxysettings";
            case "Rebranding":
                return "webclient.audit.modifyRebrandingSettings";
            case "SMSServerSettings":
            case "Twilio":
            case "SMPP":
            case "Custom":
            case "Clickatell":
            case "SMSEagle":
                return "webclient.audit.sms.config";
            case "OAuthProvider":
                return "webclient.audit.addoauthprovider";
            case "MailServerSettings":
            case "MailServerSettingsSecond":
                return "webclient.audit.updatemailserversettings";
            case "DeviceDownSettingsGroup":
            case "DeviceDownSettings":
                return "webclient.audit.alarms";
            case "InterfaceSeveritySettings":
                return "webclient.audit.alarms";
            case "InterfaceGroupThresholdSettings":
                return "webclient.logicalgroup.add.success";
            default:
        }
        return "webclient.audit.updatesyssettings";
    }
}
