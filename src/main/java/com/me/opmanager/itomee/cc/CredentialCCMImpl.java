/*
 * Applies and distributes credential configuration between a central server and its probes. On the
 * central side, getAddData, getUpdateData and getDeleteData turn a CredentialManager row, keyed by
 * CONFIGURATIONUID, into a Properties payload. getFilteredProbeList, initiateSync,
 * syncCredentialsToProbes and sendProbeSpecificConversionReqeuest choose which probes get a
 * payload and send it through CCHandler or the inherited sendDataToProbe. On the probe side,
 * processCentralRequest reads the payload's "operation" and "credentialType" keys and chooses one
 * of several paths. It can convert to probe-specific, delete, sync REST API credentials, or write
 * through FillCredentialDetails followed by SNMP profile post-actions. Each path audits where it
 * succeeds and answers central through sendResponseToCentral with a Success or Failure status.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.credential.CredentialManager;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeValidationData;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.service.tpiservice.handler.AnsibleTPIHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.netflow.api.handler.SnmpApiHandler;
import com.adventnet.netflow.utils.CredentialUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.manageengine.opmanager.server.restapi.RESTAPIUtil;
import com.me.itom.ndm.conf.ConfUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Credential handler for the CREDENTIALS configuration type; the same instance serves both the
 * sending side and the receiving side of a sync, depending on which methods are called.
 */
public class CredentialCCMImpl extends AbstractCCManager {

    FillCredentialDetails fillCredentialDetails = null;
    /**
     * Serves two roles: it is the key looked up in OpManagerServerUtil.auditOperations for the
     * audit operation id, and it is the first argument to the inherited five-argument doAudit
     * overload.
     */
    private final String auditModule = "webclient.discovery.adducscredential.success";

    public CredentialCCMImpl() {
        this.fillCredentialDetails = new FillCredentialDetails();
    }

    /**
     * Builds the payload central sends to probes when a credential is added. The TYPE and
     * CREDENTIALNAME columns come from the CredentialManager row, and the full details come from
     * CredentialPropsUtil. The common central markers are then stamped on, and "operation" is set
     * last so that the probe's processCentralRequest takes the add path.
     */
    @Override
    public Object getAddData(Map params) {
        Properties credProps = null;
        // String.valueOf turns a missing CONFIGURATIONUID into the text "null", so the lookups
        // below run with that string instead of failing here.
        String id = String.valueOf(params.get("CONFIGURATIONUID"));
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: getAddData :: constructing the add DO for credential : " + id, 4);
        String type = this.getCredType(id);
        this.setConfigurationName(this.getCredName(id));
        // getCredType yields "" when the row is missing or unreadable, so getCredDetails may be
        // asked for details with an empty type.
        credProps = CredentialPropsUtil.getInstance().getCredDetails(id, type);
        this.setCredPropDetails(credProps);
        // Set after setCredPropDetails; the probe dispatches on this key, and removeUnwantedParams
        // strips it again before the props reach FillCredentialDetails.
        credProps.setProperty("operation", "add");
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: getAddData :: constructed the add DO for credential : " + id, 4);
        return credProps;
    }

    /**
     * Same construction as getAddData except for the operation value. On the probe, "update" first
     * checks that the CREDENTIALID in the payload still has a row there, and a missing row
     * produces a Failure reply instead of a write.
     */
    @Override
    public Object getUpdateData(Map params) {
        Properties credProps = null;
        String id = String.valueOf(params.get("CONFIGURATIONUID"));
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: getUpdateData :: constructing the update DO for credential : " + id, 4);
        String type = this.getCredType(id);
        this.setConfigurationName(this.getCredName(id));
        // Reloads the full credential details, so the update payload carries the current stored
        // values instead of only the changed fields.
        credProps = CredentialPropsUtil.getInstance().getCredDetails(id, type);
        this.setCredPropDetails(credProps);
        credProps.setProperty("operation", "update");
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: getUpdateData :: constructed the update DO for credential : " + id, 4);
        return credProps;
    }

    /**
     * Builds the delete payload, which, unlike add and update, carries only the id under the key
     * "credentialID". It carries no credential details, and the configuration name recorded here
     * is the id itself rather than the credential name.
     */
    @Override
    public Object getDeleteData(Map params) {
        // When this server parameter is "true", in any letter case, no payload is built and null
        // is returned.
        if ("true".equalsIgnoreCase(NmsUtil.getParameter("CREDENTIAL_DELETE_CENTRAL_ONLY_ENABLED"))) {
            return null;
        }
        Properties credProps = new Properties();
        String id = String.valueOf(params.get("CONFIGURATIONUID"));
        // The id string, not the name, becomes the configuration name for a delete.
        this.setConfigurationName(id);
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: getDeleteData :: constructing the delete DO for credential : " + id, 4);
        credProps.setProperty("configurationType", "CREDENTIALS");
        credProps.setProperty("credentialID", id);
        credProps.setProperty("operation", "delete");
        credProps.setProperty("isCentralAction", "true");
        // Requires APIThreadLocal to hold a Properties for this thread; there is no "system"
        // fallback here as there is in setCredPropDetails.
        String user = ((Properties) APIThreadLocal.get()).getProperty("USERNAME");
        credProps.setProperty("UserDetails", user);
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: getDeleteData :: constructed the delete DO for credential : " + id, 4);
        return credProps;
    }

    /**
     * Stamps the markers common to every outgoing credential payload: configurationType
     * CREDENTIALS, isCentralAction true, and the acting user under UserDetails.
     */
    private void setCredPropDetails(Properties credProps) {
        credProps.setProperty("configurationType", "CREDENTIALS");
        credProps.setProperty("isCentralAction", "true");
        Properties threadProps = (Properties) APIThreadLocal.get();
        String user = "system";
        if (threadProps != null) {
            String threadUser = threadProps.getProperty("USERNAME");
            // A blank username is treated like a missing one, so a thread-local USERNAME of "   "
            // still yields "system".
            if (threadUser != null && !threadUser.trim().isEmpty()) {
                user = threadUser;
            }
        }
        credProps.setProperty("UserDetails", user);
    }

    /**
     * Returns the TYPE column of the first CredentialManager row for the id. It returns "" when no
     * DataObject comes back, and also when the lookup or toString throws, for example on a null
     * column value, because the exception is logged and swallowed.
     */
    private String getCredType(String id) {
        String type = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            // Only a null DataObject returns early; an empty one goes on to getFirstValue, and
            // whatever that throws lands in the catch and also yields "".
            if (credManDO == null) {
                return type;
            }
            type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occurred while fetching credential type: " + e.getMessage(), e);
        }
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: getCredType :: retrived the credential type for credential : " + id + " : type : " + type, 4);
        return type;
    }

    /**
     * Same lookup as getCredType but reads CREDENTIALNAME; callers such as the delete path and
     * sendMapperRemovalRequest get "" when the row is gone.
     */
    private String getCredName(String id) {
        String name = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return name;
            }
            name = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occurred while fetching credential type: " + e.getMessage(), e);
        }
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: getCredType :: retrived the credential type for credential : " + id + " : name : " + name, 4);
        return name;
    }

    /**
     * Probe-side entry point for a credential payload from central. The checks run in a fixed
     * order: ProbeSpecCredUpdate, update of a missing credential, delete, then a Windows
     * credential on a non-Windows probe. Each of these replies and returns before any credential
     * is written. Only payloads that pass all four reach the Linux pre-action, the REST API
     * branch, or the FillCredentialDetails write path.
     */
    @Override
    public void processCentralRequest(Object object) {
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: Going to process the central's request.", 4);
        String configurationUID = null;
        String userName = null;
        String operation = null;
        String credType = null;
        // Fetched before the try block so the catch handler can still address its Failure reply to
        // this region.
        String regionID = NOCServerCommAPI.getInstance().getRegionID();
        String credID = null;
        String configurationName = null;
        try {
            // A payload that is not a Properties throws ClassCastException, and a missing
            // "operation" throws NullPointerException at the first equalsIgnoreCase. Both land in
            // the catch, which sends a Failure reply with whatever ids were read so far, possibly
            // null.
            Properties credProps = (Properties) object;
            operation = credProps.getProperty("operation");
            credType = credProps.getProperty("credentialType");
            // configurationUID holds the credential name, not an id; it is the name used in
            // replies, audits and the duplicate-name check.
            configurationUID = credProps.getProperty("credentialName");
            credID = credProps.getProperty("CREDENTIALID");
            OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + credID + " : credentialType : " + credType + " : operation : " + operation, 4);
            userName = credProps.getProperty("UserDetails");
            // This operation is sent by sendProbeSpecificConversionReqeuest. The stored credential
            // is kept and only its ISCENTRALCRED flag is cleared, and the reply reports it to
            // central as an "update".
            if (operation.equalsIgnoreCase("ProbeSpecCredUpdate")) {
                credID = credProps.getProperty("CREDENTIALID");
                configurationName = this.getCredName(credID);
                this.updateCredToProbeSpecUsingID(credID);
                OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + configurationUID + " : successfully completed probe specific credential update.", 4);
                this.sendResponseToCentral("CREDENTIALS", credID, configurationName, "update", "Success", "Successfully updated probe specific credentials.", regionID, userName, String.valueOf(System.currentTimeMillis()));
                return;
            } else if (operation.equalsIgnoreCase("update") && credID != null && CredentialsUtil.getInstance().getCredentialManagerDOusingID(credID).isEmpty()) {
                OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + configurationUID + " : Credential not found in the probe. Converted into probe specific.", 4);
                this.sendResponseToCentral("CREDENTIALS", credID, configurationUID, operation, "Failure", "Failed to update the credential. Reason - Credential not found.", regionID, userName, String.valueOf(System.currentTimeMillis()));
                this.doAudit("updateFailedNoCred", configurationUID, userName);
                return;
            } else if (operation.equalsIgnoreCase("delete")) {
                credID = credProps.getProperty("credentialID");
                configurationName = this.getCredName(credID);
                // A false result covers both a real failure and a credential kept and converted to
                // probe-specific; either way central receives a Failure whose text mentions the
                // conversion.
                if (!this.deleteCredential(credProps, userName)) {
                    this.sendResponseToCentral("CREDENTIALS", credID, configurationName, operation, "Failure", "Credential deletion failed. Converted into probe specific.", regionID, userName, String.valueOf(System.currentTimeMillis()));
                    return;
                }
                this.sendResponseToCentral("CREDENTIALS", credID, configurationName, operation, "Success", this.getMessage(operation), regionID, userName, String.valueOf(System.currentTimeMillis()));
                return;
            } else if (credType.equalsIgnoreCase("windows") && !OpManagerUtil.getInstance().isWinServer()) {
                OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + configurationUID + " : Windows credential is pushed to linux probe. ", 4);
                this.sendResponseToCentral("CREDENTIALS", credID, configurationUID, operation, "Failure", "Failed to create credential. Reason - OS not compatible.", regionID, userName, String.valueOf(System.currentTimeMillis()));
                return;
            }
            // Runs before the credential is written. An IOException from resolving the key file
            // path propagates to the catch and fails the whole request, while a failed write is
            // only logged.
            if (credType.equalsIgnoreCase("Linux")) {
                this.preCredActionForLinux(credProps);
            }

            // REST API credentials bypass FillCredentialDetails. doRESTAPISync sends its own
            // Success or Failure reply, so the return here keeps a second reply from being sent at
            // the end of this method.
            if (credType.equalsIgnoreCase("RESTAPI") || credType.equalsIgnoreCase("REST API")) {
                this.doRESTAPISync(credProps, operation);
                this.doAudit(auditModule, "CREDENTIALS", operation, configurationUID, userName);
                return;
            }
            // The local operation variable keeps its value; only the copy in credProps is removed
            // before the props are handed to FillCredentialDetails.
            this.removeUnwantedParams(credProps);
            FillCredentialDetails fillCredentialDetails = new FillCredentialDetails();
            OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + credID + " : going to start credential creation.", 4);
            // A false result from checkName is treated as the name already existing here. That
            // blocks add, because only "update" is allowed to target an existing name.
            if (!fillCredentialDetails.checkName(configurationUID) && !operation.equalsIgnoreCase("update")) {
                OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + configurationUID + " : is already present in the probe. Credential creation failed.", 4);
                this.sendResponseToCentral("CREDENTIALS", credID, configurationUID, operation, "Failure", "Credential creation failed. Reason - Duplicate credential name", regionID, userName, String.valueOf(System.currentTimeMillis()));
                return;
            }
            // The operation string tells FillCredentialDetails whether to create or modify; this
            // call is the one write that every type reaching this point shares.
            fillCredentialDetails.updateCredentials(credProps, operation);
            OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + configurationUID + " : successfully credential created.", 4);
            // Matches type names exactly, unlike the case-insensitive checks above. SNMP v1/v2
            // falls into the SNMP v3 case, so both post actions run, in that order and on the same
            // credProps. The listed types need no post action. An unrecognised type only logs at
            // level 1 and still gets the audit and a Success reply.
            switch (credType) {
                case "SNMP v1/v2":
                    OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + configurationUID + " : going to start the post credential action.", 4);
                    this.postCredActionSNMPV1(credProps, operation);
                    OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + configurationUID + " : successfully completed post action for credential.", 4);
                    // fall through
                case "SNMP v3":
                    OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + configurationUID + " : going to start the post credential action.", 4);
                    this.postCredActionSNMPV3(credProps, operation);
                    OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + configurationUID + " : successfully completed post action for credential.", 4);
                    break;
                case "Windows":
                case "Linux":
                case "VMware":
                case "Citrix":
                case "UCS":
                case "CLI":
                case "SMI":
                case "NetAppAPI":
                case "StorageAPI":
                case "Nutanix":
                case "ACI":
                case "IPMI":
                case "RESTAPI":
                case "REST API":
                    break;
                default:
                    OpManagerLogger.DISTOUT.log("No credential type found.", 1);
            }
            // Reached for every type that was written without an exception, including the default
            // case.
            this.doAudit(auditModule, "CREDENTIALS", operation, configurationUID, userName);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occured while processing the request from the central : " + e.getMessage(), e);
            // Uses the creation-failure audit text whatever the operation was. The user is tagged
            // with the "_noc" suffix, as in every audit here.
            AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get("opm.audit.centralized.config.configcreationfailure"), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configcreationfailure"), new Object[]{"CREDENTIALS", credID}), 3, null, userName + "_noc");
            this.sendResponseToCentral("CREDENTIALS", credID, configurationUID, operation, "Failure", "Failed : " + e.getMessage(), regionID, userName, String.valueOf(System.currentTimeMillis()));
            return;
        }
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: processCentralRequest :: credential : " + configurationUID + " : successfully completed credential action.", 4);
        // For "add" the message is "Successfully Added. ", and for "update" it is "Successfully
        // Updated. ".
        String message = this.getMessage(operation);
        this.sendResponseToCentral("CREDENTIALS", credID, configurationUID, operation, "Success", message, regionID, userName, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Builds the reply text from the operation, ignoring case. Operations other than add, update
     * and delete leave just "Successfully " with its trailing space.
     */
    private String getMessage(String operation) {
        String message = "Successfully ";
        if (operation.equalsIgnoreCase("add")) {
            message += "Added. ";
        } else if (operation.equalsIgnoreCase("update")) {
            message += "Updated. ";
        } else if (operation.equalsIgnoreCase("delete")) {
            message += "Deleted. ";
        }
        return message;
    }

    /**
     * Picks the localized audit text by the operation string; every branch uses the same audit
     * operation id from auditModule, level 3 and the "_noc" user suffix. Any string not listed
     * falls to the probe-update text, for example the "Probe Spec Cred Update" value set in
     * deleteCredential.
     */
    private void doAudit(String operation, String configurationUID, String userName) {
        if (operation.equalsIgnoreCase("add")) {
            AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(auditModule), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configcreationsuccess"), new Object[]{"CREDENTIALS", configurationUID}), 3, null, userName + "_noc");
        } else if (operation.equalsIgnoreCase("update")) {
            AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(auditModule), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configupdatesuccess"), new Object[]{"CREDENTIALS", configurationUID}), 3, null, userName + "_noc");
        } else if (operation.equalsIgnoreCase("delete")) {
            AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(auditModule), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configdeletesuccess"), new Object[]{"CREDENTIALS", configurationUID}), 3, null, userName + "_noc");
        } else if (operation.equalsIgnoreCase("updateFailedNoCred")) {
            AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(auditModule), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.updatefailednocred"), new Object[]{"CREDENTIALS", configurationUID}), 3, null, userName + "_noc");
        } else {
            // The two format arguments are always the type CREDENTIALS and the credential name
            // passed in.
            AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get(auditModule), MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.configprobeupdatesuccess"), new Object[]{"CREDENTIALS", configurationUID}), 3, null, userName + "_noc");
        }
    }

    /**
     * Exposes the same key used for the audit lookups above.
     */
    @Override
    public String getAuditModule() {
        return auditModule;
    }

    /**
     * Writes a REST API credential received from central and replies to central itself. The
     * credentialDetails JSON is flattened into a string map and marked as central. The write only
     * happens for a non-add operation or when the name is not taken yet, and the authType chooses
     * which API stores it.
     */
    private void doRESTAPISync(Properties credProps, String operation) {
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: doRESTAPISync :: Going to sync the rest api credential to probe.", 4);
        String credID = null;
        String credentialName = null;
        try {
            credentialName = credProps.getProperty("credentialName");
            // The comparison is case-sensitive, so only the exact "add" counts as a create; "Add"
            // or "update" both make update true.
            Boolean update = !operation.equals("add");
            OpManagerLogger.DISTOUT.log("CredentialCCImpl :: doRESTAPISync :: credentialName : " + credentialName + " : update : " + update, 4);
            FillCredentialDetails fillCredentDetails = new FillCredentialDetails();
            // Checked against the name before any write; together with update it decides whether
            // anything is stored.
            boolean isNewCName = fillCredentDetails.checkName(credentialName);
            List<String> supportAuthTypes = new ArrayList<>();
            supportAuthTypes.add("RESTAPIBasicAuthorization");
            supportAuthTypes.add("RESTAPIkeyAuthorization");

            String credDetails = credProps.getProperty("credentialDetails");
            Map<String, String> restApicred = new HashMap<>();
            // Every value becomes its string form, so a nested object or number is stored as text,
            // for example 443 becomes "443". JSON nulls come through toMap as null and are kept as
            // null.
            new JSONObject(credDetails).toMap().forEach(
                    (key, value) -> restApicred.put(key, value != null ? value.toString() : null) // Convert value to String
            );
            String authType = restApicred.get("authType");
            credID = restApicred.get("CREDENTIALID");
            // Marks the credential as centrally owned; updateCredToProbeSpec and
            // updateCredToProbeSpecUsingID clear the same column to turn it probe-specific.
            restApicred.put("ISCENTRALCRED", String.valueOf(true));
            // For example, an add whose name already exists gives update false and isNewCName
            // false, so nothing is written here.
            if (update || isNewCName) {
                // The two listed auth types are stored through CredentialManager with the type
                // forced to "REST API"; any other authType, including a missing one, goes to
                // RESTAPIUtil.
                if (supportAuthTypes.contains(authType)) {
                    OpManagerLogger.DISTOUT.log("CredentialCCImpl :: doRESTAPISync :: credentialName : " + credentialName + " is REST API Type.", 4);
                    restApicred.put("type", "REST API");
                    CredentialManager.getInstance().updateRESTAPICredential(restApicred, update);
                } else {
                    OpManagerLogger.DISTOUT.log("CredentialCCImpl :: doRESTAPISync :: credentialName : " + credentialName + " is RESTAPI Type.", 4);
                    RESTAPIUtil.getInstance().updateRESTAPICredential(restApicred, update);
                }
                // clear cache data for this credential
                try {
                    if (update) {
                        long credentialId = CredentialManager.getInstance().getRESTAPICredentialId(credentialName);
                        ConfUtil.cleanupCredentialCachedData(credentialId);
                    }
                } catch (Exception e) {
                    OpManagerLogger.DISTERR.fail("Error while clearing cached data for REST API credential: " + credentialName, e);
                }
            }
        } catch (Exception e) {
            // credID can still be null here if the JSON failed to parse before it was read.
            OpManagerLogger.DISTERR.fail("An error occurred while processing the REST API sync: " + e.getMessage(), e);
            String message = this.getMessage(operation);
            this.sendResponseToCentral("CREDENTIALS", credID, credentialName, operation, "Failure", message, NOCServerCommAPI.getInstance().getRegionID(), credProps.getProperty("UserDetails"), String.valueOf(System.currentTimeMillis()));
            return;
        }
        // Reached whenever no exception escaped the block above, which includes the case where no
        // write was made.
        String message = this.getMessage(operation);
        this.sendResponseToCentral("CREDENTIALS", credID, credentialName, operation, "Success", message, NOCServerCommAPI.getInstance().getRegionID(), credProps.getProperty("UserDetails"), String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Strips the routing key so that only credential fields reach FillCredentialDetails.
     */
    private void removeUnwantedParams(Properties credProps) {
        credProps.remove("operation");
    }

    /**
     * Post-action for SNMP v1/v2 after the credential write. It maps the credential name to its
     * CREDENTIALID, then to an NCM profile through NCMOPMSNMPProfileMapping. On add it creates an
     * SNMP profile from the props, and otherwise it updates the mapped shared profile. Errors are
     * logged and swallowed, so processCentralRequest still reports Success.
     */
    private void postCredActionSNMPV1(Properties credProps, String operation) {
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: postCredActionSNMPV1 :: post cred action is about to start", 4);
        try {
            String credentialName = credProps.getProperty("credentialName");
            long profileID = -1L;
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            // The lookup is by name, so it finds the row that updateCredentials has just written
            // or modified.
            DataObject dobj = persistence.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, 0));
            Long credentialId = -1L;
            if (!dobj.isEmpty()) {
                credentialId = (Long) dobj.getFirstRow("CredentialManager").get("CREDENTIALID");
            }
            // When no credential row was found, the lookup runs with -1 as the profile id and
            // profileID keeps its -1 default unless a mapping row comes back.
            dobj = persistence.get("NCMOPMSNMPProfileMapping", new Criteria(new Column("NCMOPMSNMPProfileMapping", "OPMPROFILEID"), credentialId, 0));
            if (!dobj.isEmpty()) {
                profileID = (Long) dobj.getFirstRow("NCMOPMSNMPProfileMapping").get("NCMPROFILEID");
            }
            if ("true".equalsIgnoreCase("false")) {
                SnmpApiHandler.getInstance().updateNFAProp(credentialName);
            } else if ("update".equalsIgnoreCase(operation)) {
                SnmpApiHandler.getInstance().deleteDefaultCred(credentialName);
            }
            // Exact-case "add"; every other operation, including "ADD", takes the update branch.
            if (operation.equals("add")) {
                RESTApiQueryUtil.getInstance().addSNMPProfile(credProps);
            } else {
                // The query runs even for -1, but the guard below requires both a real id and a
                // row, so an unmapped credential leaves the profile untouched.
                dobj = persistence.get("NCMSharedProfile", new Criteria(new Column("NCMSharedProfile", "PROFILEID"), Long.valueOf(profileID), 0));
                if (profileID != -1L && !dobj.isEmpty()) {
                    String profileName = (String) dobj.getFirstRow("NCMSharedProfile").get("PROFILENAME");
                    // This overwrites credentialName in the caller's Properties. Because v1/v2
                    // falls through to the V3 post action with the same object, that step reads
                    // the profile name instead of the credential name.
                    credProps.setProperty("credentialName", profileName);
                    RESTApiQueryUtil.getInstance().updateSNMPProfile(credProps, credProps.getProperty("UserDetails"), "");
                }
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occured while processing the post actions for SNMP V1 credential from the central :", e);
        }
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: postCredActionSNMPV1 :: post cred action completed successfully.", 4);
    }

    /**
     * Post-action for SNMP v3 and, through the fall-through in processCentralRequest, for v1/v2 as
     * well. On add it creates an SNMP profile from the props. Otherwise it resolves name, then
     * credential id, then NCM profile id, then shared profile name, and updates that profile.
     * Errors are only logged.
     */
    private void postCredActionSNMPV3(Properties credProps, String operation) {
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: postCredActionSNMPV3 :: post cred action is about to start.", 4);
        try {
            long profileID = -1L;
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            // Unlike the v1/v2 action there is no default-credential removal before the profile
            // work.
            if (operation.equals("add")) {
                RESTApiQueryUtil.getInstance().addSNMPProfile(credProps);
            } else {
                String credentialname = credProps.getProperty("credentialName");
                DataObject dobj = persistence.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialname, 0));
                Long credentialId = -1L;
                if (!dobj.isEmpty()) {
                    credentialId = (Long) dobj.getFirstRow("CredentialManager").get("CREDENTIALID");
                }
                dobj = persistence.get("NCMOPMSNMPProfileMapping", new Criteria(new Column("NCMOPMSNMPProfileMapping", "OPMPROFILEID"), credentialId, 0));
                if (!dobj.isEmpty()) {
                    profileID = (Long) dobj.getFirstRow("NCMOPMSNMPProfileMapping").get("NCMPROFILEID");
                }
                // profileID stays -1 when no mapping exists, and the guard then skips the update.
                dobj = persistence.get("NCMSharedProfile", new Criteria(new Column("NCMSharedProfile", "PROFILEID"), Long.valueOf(profileID), 0));
                if (profileID != -1L && !dobj.isEmpty()) {
                    String profileName = (String) dobj.getFirstRow("NCMSharedProfile").get("PROFILENAME");
                    credProps.setProperty("credentialName", profileName);
                    RESTApiQueryUtil.getInstance().updateSNMPProfile(credProps, credProps.getProperty("UserDetails"), "");
                }
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occurred while updating SNMP V3 credential's post action: " + e.getMessage(), e);
        }
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: postCredActionSNMPV3 :: post cred action completed successfully.", 4);
    }

    /**
     * Writes an SSH private key sent from central to rootDir/temp/<fileId>.txt so the Linux
     * credential can refer to it by fileId. Nothing is written unless the protocol is ssh and both
     * fileId and sshKeyValue are non-empty.
     */
    private void preCredActionForLinux(Properties credProps) throws IOException {
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: preCredActionForLinux :: preCred action for linux cred is about to start.", 4);
        String sshKeyValue = credProps.getProperty("sshKeyValue");
        String fileId = credProps.getProperty("fileId");
        // A payload without "protocol" throws NullPointerException here, which fails the whole
        // request in processCentralRequest.
        if (credProps.getProperty("protocol").equalsIgnoreCase("ssh") && fileId != null && !fileId.isEmpty() && sshKeyValue != null && !sshKeyValue.isEmpty()) {
            String srcDirectory = PureUtils.rootDir + File.separator + "temp";
            String filePath = srcDirectory + File.separator + fileId + ".txt";
            // Both paths are canonicalized so that segments such as ".." are resolved before the
            // containment check.
            String canonicalFilePath = new File(filePath).getCanonicalPath();
            String canonicalSrcDirectory = new File(srcDirectory).getCanonicalPath();
            // Only a file directly or deeper inside temp passes. For example, a fileId of "../x"
            // resolves to rootDir/x.txt, fails the prefix test, and the key is silently not
            // written.
            if (canonicalFilePath.startsWith(canonicalSrcDirectory + File.separator)) {
                // FileWriter replaces any existing file of the same name; try-with-resources
                // closes the writer even when the write fails.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(canonicalFilePath))) {
                    writer.write(sshKeyValue);
                } catch (IOException e) {
                    OpManagerLogger.DISTERR.fail("An error occurred while creating ssh file for linux cred :: " + e.getMessage(), e);
                }
            }
        }
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: preCredActionForLinux :: preCred action completed successfully.", 4);
    }

    /**
     * Deletes a credential on the probe and returns true only when the delete went through. It
     * returns false in three cases. An Ansible association or router assignments convert the
     * credential to probe-specific and audit that conversion, and a missing row is only logged. An
     * exception also returns false.
     */
    private boolean deleteCredential(Properties credProps, String userName) {
        String operation = "delete";
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: deleteCredential :: Going to delete the credential.", 4);
        try {
            String credentialID = credProps.getProperty("credentialID");
            String credentialName = this.getCredName(credentialID);
            OpManagerLogger.DISTOUT.log("CredentialCCImpl :: deleteCredential :: credentialDetails : " + credentialID, 4);
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            // Checked before the database lookup, so an Ansible-associated credential is converted
            // even if the other checks would have passed.
            if (AnsibleTPIHandler.getInstance().isAnsibleAssociated(credentialName)) {
                OpManagerLogger.DISTOUT.log("An error occurred while deleting the credential : Configured for Ansible integ - Delete Credential ignored.", 1);
                this.updateCredToProbeSpec(credentialName);
                operation = "Probe Spec Cred Update";
                this.doAudit(auditModule, "CREDENTIALS", operation, credentialName, userName);
                return false;
            }
            // The row is found by name, which came from getCredName; a row missing for that id
            // gives "" here, which leads to the not-found exit below.
            DataObject dobj = persistence.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, 0));
            Long credentialId = -1L;
            if (dobj.isEmpty()) {
                OpManagerLogger.DISTOUT.log("An error occurred while deleting the credential : Credential not found in DB", 1);
                return false;
            }
            credentialId = (Long) dobj.getFirstRow("CredentialManager").get("CREDENTIALID");
            // getCredMsgForv2 returns "true" or a refusal message, and the V3 check only runs when
            // the V2 check passed.
            String getCredMsgForV2 = this.getCredMsgForv2(credentialName);
            // getCredMsgForV3 always returns "true", so the conversion below is decided by the V2
            // result alone.
            String getCredMsgForV3 = getCredMsgForV2.equals("true") ? this.getCredMsgForV3(credentialName) : "true";
            if (!getCredMsgForV3.equals("true") || !getCredMsgForV2.equals("true")) {
                OpManagerLogger.DISTOUT.log("CredentialCCImpl :: deleteCredential :: credential : " + credentialID + " : going to update the credential into probe spec because it is already assigned.", 4);
                operation = "Probe Spec Cred Update";
                this.updateCredToProbeSpec(credentialName);
                this.doAudit(auditModule, "CREDENTIALS", operation, credentialName, userName);
                OpManagerLogger.DISTOUT.log("CredentialCCImpl :: deleteCredential :: credential : " + credentialID + " : credential is converted into probe spec.", 4);
                return false;
            }
            OpManagerLogger.DISTOUT.log("CredentialCCImpl :: deleteCredential :: credential : " + credentialID + " : going to start the delete credential action.", 4);
            FillCredentialDetails fillCredentDetails = new FillCredentialDetails();
            String[] credtodel = new String[1];
            credtodel[0] = credentialName;
            Properties prop = new Properties();
            // The NCM profile id is read before the credential is deleted, and the shared profile
            // is removed only after the delete call.
            dobj = persistence.get("NCMOPMSNMPProfileMapping", new Criteria(new Column("NCMOPMSNMPProfileMapping", "OPMPROFILEID"), credentialId, 0));
            long profileID = -1L;
            if (!dobj.isEmpty()) {
                profileID = (Long) dobj.getFirstRow("NCMOPMSNMPProfileMapping").get("NCMPROFILEID");
            }
            // FillCredentialDetails.delete takes an array of names; a single-element array deletes
            // just this credential.
            fillCredentDetails.delete(credtodel);
            // The lookup runs with -1 when no mapping existed, and the guard then skips profile
            // removal.
            dobj = persistence.get("NCMSharedProfile", new Criteria(new Column("NCMSharedProfile", "PROFILEID"), Long.valueOf(profileID), 0));
            if (profileID != -1L && !dobj.isEmpty()) {
                String profileName = (String) dobj.getFirstRow("NCMSharedProfile").get("PROFILENAME");
                prop.setProperty("credentialName", profileName);
                RESTApiQueryUtil.getInstance().deleteSNMPProfile(prop);
            }
            // operation is still "delete" on this path, so the inherited overload receives the
            // delete action.
            this.doAudit(auditModule, "CREDENTIALS", operation, credentialName, userName);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occurred while deleting the credential: " + e.getMessage(), e);
            return false;
        }
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: deleteCredential :: credential deleted successfully.", 4);
        // Any exception caught above returns false, so only a completed delete reaches here and
        // central receives Success.
        return true;
    }

    /**
     * Clears the default SNMP credential entry for the name when one is available. The result is
     * always "true", so it never blocks a delete.
     */
    private String getCredMsgForV3(String credentialName) {
        if (SnmpApiHandler.getInstance().isDefaultSNMPAvailable()) {
            SnmpApiHandler.getInstance().deleteDefaultCred(credentialName);
        }
        return "true";
    }

    /**
     * Returns the router-assignment message when the credential is mapped to routers, which makes
     * deleteCredential convert it instead of deleting. Otherwise it clears any default SNMP entry
     * and returns "true".
     */
    private String getCredMsgForv2(String credentialName) {
        try {
            CredentialUtil crUtil = new CredentialUtil();
            if (crUtil.isCredentialMapExist(credentialName)) {
                return "This Credential Applied to Some Routers. Please Remove this Credential From Applied Routers";
            }
            if (SnmpApiHandler.getInstance().isDefaultSNMPAvailable()) {
                SnmpApiHandler.getInstance().deleteDefaultCred(credentialName);
            }
        } catch (Exception e) {
            // An exception is logged and the method falls through to "true", so a failed check
            // still lets the delete go ahead.
            OpManagerLogger.DISTERR.fail("An error occurred while deleting the credential: " + e.getMessage(), e);
        }
        return "true";
    }

    /**
     * Clears ISCENTRALCRED on rows with this name so the credential is kept as a probe-specific
     * one. Errors are logged only, and callers audit the conversion whether or not the update
     * succeeded.
     */
    private void updateCredToProbeSpec(String credentialName) {
        try {
            OpManagerLogger.DISTOUT.log("CredentialCCImpl :: updateCredToProbeSpec :: Going to update the credential to probe spec.", 4);
            UpdateQuery updateQuery = new UpdateQueryImpl("CredentialManager");
            Criteria criteria = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, 0);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("ISCENTRALCRED", false);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occurred while updating the credential to probe spec: " + e.getMessage(), e);
        }
    }

    /**
     * Same conversion keyed by CREDENTIALID; the id is passed as the String received from central.
     */
    private void updateCredToProbeSpecUsingID(String credentialID) {
        try {
            OpManagerLogger.DISTOUT.log("CredentialCCImpl :: updateCredToProbeSpec :: Going to update the credential to probe spec.", 4);
            UpdateQuery updateQuery = new UpdateQueryImpl("CredentialManager");
            Criteria criteria = new Criteria(new Column("CredentialManager", "CREDENTIALID"), credentialID, 0);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("ISCENTRALCRED", false);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occurred while updating the credential to probe spec: " + e.getMessage(), e);
        }
    }

    /**
     * Narrows the target probes for a Windows credential to probes whose OS name contains "win",
     * ignoring case. For example "Windows Server 2019" is kept and "Linux" is dropped. Every other
     * type, including an unreadable one that gives "", gets the original list back unchanged.
     */
    @Override
    List<String> getFilteredProbeList(List<String> probeList, String conigurationType, String configurationUID) {
        String credType = this.getCredType(configurationUID);
        // Case-insensitive here, while the probe-side OS check in processCentralRequest uses the
        // same comparison on credentialType.
        if (credType != null && credType.equalsIgnoreCase("Windows")) {
            OpManagerLogger.DISTOUT.log("CredentialCCImpl :: getFilteredProbeList :: Going to filter the probe list.", 4);
            List<String> filteredProbeList = new ArrayList<>();
            try {
                TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                for (String probe : probeList) {
                    // The topology object is cast straight to RegionalServerInfo. A null result,
                    // or a null OS name, throws inside the loop, and the catch then returns only
                    // the probes added before that point.
                    RegionalServerInfo regionalServerInfo = (RegionalServerInfo) topoAPI.getByName(probe);
                    if (regionalServerInfo.getOsName().toLowerCase().indexOf("win") != -1) {
                        filteredProbeList.add(probe);
                        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: getFilteredProbeList :: probe : " + probe + " : added to filtered list.", 4);
                    }
                }
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("An error occurred while filtering the probe list: " + e.getMessage(), e);
            }
            return filteredProbeList;
        }
        return probeList;
    }

    /**
     * Sends a probe-specific conversion to every probe recorded for the credential. It looks up
     * the id by name, sets the inherited target state, and sends a payload whose operation
     * "ProbeSpecCredUpdate" is handled first in the probe's processCentralRequest.
     */
    public void sendProbeSpecificConversionReqeuest(String credName) {
        String credId = String.valueOf(CredentialsUtil.getInstance().getCredentialID(credName));
        // Only probes that CCDBUtil has recorded for this credential are targeted.
        List<String> probeList = CCDBUtil.getCCMProbeDetails("CREDENTIALS", credId);
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: sendProbeSpecificConversionReqeuest :: Going to send probe specific conversion request for credential: " + credId, 4);
        // The inherited target fields are filled in before sendDataToProbe is called with the
        // payload.
        this.setProbes(probeList.toArray(new String[0]));
        this.setConfigurationType("CREDENTIALS");
        this.setConfigurationUID(credId);
        this.setOperationType("update");
        Properties data = new Properties();
        data.setProperty("CREDENTIALID", credId);
        data.setProperty("operation", "ProbeSpecCredUpdate");
        this.setCredPropDetails(data);
        // Overwrites the UserDetails value set by setCredPropDetails with the raw thread-local
        // username, so this method needs APIThreadLocal to hold a Properties.
        String user = ((Properties) APIThreadLocal.get()).getProperty("USERNAME");
        data.setProperty("UserDetails", user);
        this.sendDataToProbe(data);
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: sendProbeSpecificConversionReqeuest :: Successfully sent probe specific conversion request for credential: " + credId, 4);
    }

    /**
     * Tells central to drop its mapping entry for the credential. It uses the reply channel with a
     * Success "delete" status, the message "mapperEntryRemoval" and the user "Probe". The name is
     * read first, so it is "" if the row no longer exists.
     */
    public void sendMapperRemovalRequest(long credID) {
        String credentialName = this.getCredName(String.valueOf(credID));
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: sendMapperRemovalRequest :: Going to remove the mapper for credential: " + credID, 4);
        this.sendResponseToCentral("CREDENTIALS", String.valueOf(credID), credentialName, "delete", "Success", "mapperEntryRemoval", NOCServerCommAPI.getInstance().getRegionID(), "Probe", String.valueOf(System.currentTimeMillis()));
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: sendMapperRemovalRequest :: Successfully sent request to remove the mapper for credential: " + credID, 4);
    }

    /**
     * Allows the request only when the user holds the discoveryWrite permission; the
     * HttpServletRequest is not consulted.
     */
    @Override
    public boolean isAuthorizedRequest(ScopeValidationData scopeData, HttpServletRequest request) {
        Long userID = scopeData.getUserId();
        Set<String> permission = ITOMAAAUtil.getPermissionsForUser(userID);
        return permission.contains("discoveryWrite");
    }

    /**
     * Pushes every non-default credential to a probe as a separate "add" request, but only when
     * the default sync configuration enables credentials.
     */
    @Override
    public void initiateSync(String probeName) {
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: initiateSync :: Going to initiate credential sync for probe: " + probeName, 3);
        try {
            CCHandler ccHandler = CCHandler.getInstance();
            // A missing CREDENTIALS entry makes credMap null; the resulting exception is caught
            // and logged, and the closing success log still runs.
            Map credMap = ccHandler.defaultSyncConfigMap.get("CREDENTIALS");
            Object value = credMap.get("CREDENTIALS");
            // Only a Boolean true enables sync; a String "true" or a missing key leaves the probe
            // unsynced.
            if (value instanceof Boolean && (Boolean) value) {
                List<String> credentialIDList = CredentialsUtil.getInstance().getAllCredentialsID();
                // The list is changed in place, so getAllCredentialsID must return a modifiable
                // list.
                this.excludeDefaultCredentials(credentialIDList);
                for (String credential : credentialIDList) {
                    Map identifiers = new HashMap();
                    identifiers.put("CONFIGURATIONUID", credential);
                    OpManagerLogger.DISTOUT.log("CredentialCCImpl :: initiateSync :: Going to sync credential: " + credential + " for probe: " + probeName, 3);
                    // One request per credential; a failure in one processRequest call escapes to
                    // the catch and stops the rest of the loop.
                    ccHandler.processRequest("CREDENTIALS", "add", new String[]{probeName}, identifiers);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occurred while initiating sync for probe: " + probeName + " - " + e.getMessage(), e);
        }
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: initiateSync :: Successfully initiated credential sync for probe: " + probeName, 4);
    }

    /**
     * Removes every occurrence of the id of the credential named "Public" from the list. This
     * leaves that credential out of the initial sync.
     */
    private void excludeDefaultCredentials(List<String> credentialList) {
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: excludeDefaultCredentials :: Going to exclude default credentials from the list.", 4);
        String configurationID = String.valueOf(CredentialsUtil.getInstance().getCredentialID("Public"));
        List<String> defaultCredentials = Arrays.asList(configurationID);
        // removeAll drops every element equal to that id string, not only the first.
        credentialList.removeAll(defaultCredentials);
        OpManagerLogger.DISTOUT.log("CredentialCCImpl :: excludeDefaultCredentials :: Successfully excluded default credentials from the list.", 4);
    }

    /**
     * Pushes one credential to the given probes that do not already have it. configurationUID is a
     * credential name here, resolved to an id first.
     */
    public void syncCredentialsToProbes(String configurationUID, String[] probes) {
        String credId = String.valueOf(CredentialsUtil.getInstance().getCredentialID(configurationUID));
        List<String> associatedProbes = CCDBUtil.getMappedRegionDetails("CREDENTIALS", credId);
        Map identifiers = new HashMap();
        identifiers.put("CONFIGURATIONUID", credId);
        for (String probe : probes) {
            String probeName = OpmeeHandler.getInstance().getProbeName(probe);
            // Probes are compared by resolved name, so a probe given by another identifier is
            // still recognised when its name is already mapped.
            if (associatedProbes.contains(probeName)) {
                OpManagerLogger.DISTOUT.log("CredentialCCImpl :: syncCredentialsToProbes :: Credential: " + configurationUID + " is already associated with probe: " + probe + ", skipping sync.", 4);
                continue;
            }
            OpManagerLogger.DISTOUT.log("CredentialCCImpl :: syncCredentialsToProbes :: Syncing credential: " + configurationUID + " to probe: " + probeName, 4);
            // The same identifiers map is reused for every probe, with each probe sent as its own
            // single-element request.
            CCHandler.getInstance().processRequest("CREDENTIALS", "add", new String[]{probeName}, identifiers);
        }
    }
}
