/*
 * Receives compliance notifications for module 2612 from the remote communication framework and
 * routes each one to a handler chosen by the integer operation code in its payload map. setRequest
 * reads that code, calls one private handler, and then returns the framework's acknowledgement.
 * Handlers take their payload from the DataObject entry, and sometimes from AdditionalParameters,
 * and delegate to the NCMComplianceEnterpriseMgr singleton or the result DAO. Several handlers
 * check the server role first, and three relay the notification to the other regions. The single
 * instance registers itself for notifications when it is created and deregisters in shutDown.
 */
package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ncm.compliance.NCMComplianceEnterpriseMgr;
import com.adventnet.ncm.compliance.dao.NCMComplianceResultDao;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class NCMEEComplianceListener implements ModuleListener {

    /**
     * Keys of the payload map read by setRequest and its handlers: the integer operation code, the
     * main payload, and a secondary parameter map.
     */
    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String DATA_OBJECT_STRING = "DataObject";
    public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";

    /**
     * Operation codes matched in setRequest. The values are not contiguous, and any code without a
     * case falls into the default branch, where it is only acknowledged.
     */
    public static final int OPERATION_ADD_UPDATE = 1;
    public static final int OPERATION_DELETE_RULE = 2;
    public static final int OPERATION_DELETE_COMMAND_TEMPLATE = 3;
    public static final int OPERATION_REQUEST_DISTRIBUTED_DATA = 4;
    public static final int OPERATION_UPDATE_STANDARD_POLICY_DATA = 5;
    public static final int OPERATION_REQUEST_DEVICE_GROUPS = 6; //GET
    public static final int OPERATION_UPDATE_DEVICE_GROUPS = 7;
    public static final int OPERATION_UPDATE_RESOURCE_COMPLIANCE_STATUS = 8;
    public static final int OPERATION_UPDATE_RESOURCE_POLICY_COMPLIANCE_STATUS = 9;
    public static final int POLICY_RESOURCE_UPDATE = 16;
    public static final int OPERATION_DELETE_POLICY = 17;
    public static final int OPERATION_DELETE_RULE_GROUP = 18;
    public static final int OPERATION_RUN_COMPLIANCE_CHECK = 19;
    public static final int OPERATION_DISTRIBUTE_POLICY_DATA = 20;
    public static final int OPERATION_UPDATE_GLOBAL_VARAIBLES = 21;
    public static final int OPERATION_UPDATE_ENTITY_STATUS = 22;
    public static final int OPERATION_UPDATE_RULE_ASSOCIATIONS = 23;
    public static final int OPERATION_RESULT_UPDATE = 24;
    public static final int OPERATION_DELETE_DEVICE_GROUP = 25;
    public static final int OPERATION_SYNC_IS_DIST_COL_PROBE_DG = 32;
    public static final int OPERATION_SYNC_IS_DIST_COL_CENTRAL_DG = 33;
    public static final int OPERATION_UPDATE_REMEDIATION_COMPLETE = 34;

    public static final String IS_ADD_OPERATION = "IS_ADD";
    public static final String ADD_OBJECT = "ADD_OBJECT";
    public static final String UPDATE_OBJECT = "UPDATE_OBJECT";
    public static final String DELETE_OBJECT = "DELETE_OBJECT";

    public static final String COMPLIANCE_ENTITY = "COMPLIANCE_ENTITY";

    /**
     * Key in the AdditionalParameters map for the Boolean flag that handleIsDistColSyncInProbeDG
     * passes on.
     */
    public static final String MARKED = "MARKED";

    /**
     * Lazily created singleton. getInstance assigns it under the class lock, and shutDown resets
     * it to null, so a later getInstance call builds and registers a fresh instance.
     */
    private static NCMEEComplianceListener instance = null;

    /**
     * Construction registers for notifications, so the listener is wired up on the first
     * getInstance call.
     */
    private NCMEEComplianceListener() {
        registerForResponse();
    }

    public static synchronized NCMEEComplianceListener getInstance() {
        if (instance == null) {
            instance = new NCMEEComplianceListener();
        }
        return instance;
    }

    /**
     * Registers with at most one channel, chosen by server role. Role 1 uses SPPNOCHandler and
     * role 2 uses NOCServerCommAPI. Any other role, or an installation that fails
     * isValidInstallation, registers nothing. Exceptions are printed and swallowed, so the
     * singleton is still constructed even when registration fails.
     */
    private void registerForResponse() {
        try {
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(2612, this);
            } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(2612, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Properties setRequest(DataObject dataObj)
    {
        // The object data must be a HashMap with an Integer under OperationType. A missing code
        // throws NullPointerException on unboxing, and a wrong type throws ClassCastException.
        // Both happen before any handler runs and outside any catch. Example: a map with
        // OperationType 19 goes to runComplianceCheckInProbe.
        final HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObj.getObjectData();
        final int operationType = (Integer) notifyMap.get(OPERATION_TYPE_STRING);
        switch (operationType) {
            case OPERATION_ADD_UPDATE:
                handleAddUpdate(notifyMap);
                break;
            case OPERATION_DELETE_RULE:
                handleDeleteRule(notifyMap);
                break;
            case OPERATION_DELETE_COMMAND_TEMPLATE:
                handleDeleteCmdTemplates(notifyMap);
                break;
            case OPERATION_REQUEST_DISTRIBUTED_DATA:
                // Request operations pass the sender's region ID rather than a payload, because
                // the reply is sent to that region.
                handleDistributedDataRequest(dataObj.getRegionID());
                break;
            case OPERATION_SYNC_IS_DIST_COL_PROBE_DG:
                handleIsDistColSyncInProbeDG(notifyMap);
                break;
            case OPERATION_SYNC_IS_DIST_COL_CENTRAL_DG:
                handleIsDistColSyncInCentralDG(notifyMap);
                break;
            case OPERATION_UPDATE_STANDARD_POLICY_DATA:
                updateStandardPolicyInProbe(notifyMap);
                break;
            case OPERATION_REQUEST_DEVICE_GROUPS:
                handleDeviceGroupsRequest(dataObj.getRegionID(), notifyMap);
                break;
            case OPERATION_UPDATE_DEVICE_GROUPS:
                updateDeviceGroupsInProbe(notifyMap);
                break;
            case OPERATION_UPDATE_RESOURCE_COMPLIANCE_STATUS:
                updateResourceComplianceStatusInCentral(notifyMap);
                break;
            case OPERATION_UPDATE_RESOURCE_POLICY_COMPLIANCE_STATUS:
                updateResourcePolicyComplianceStatusInCentral(notifyMap);
                break;
            case POLICY_RESOURCE_UPDATE:
                handlePolicyResourceAssociation(dataObj, notifyMap);
                break;
            case OPERATION_DELETE_POLICY:
                handleDeletePolicy(notifyMap);
                break;
            case OPERATION_DELETE_RULE_GROUP:
                handleDeleteRuleGroup(notifyMap);
                break;
            case OPERATION_RUN_COMPLIANCE_CHECK:
                runComplianceCheckInProbe(notifyMap);
                break;
            case OPERATION_DISTRIBUTE_POLICY_DATA:
                distributePolicyToAllServers(dataObj, notifyMap);
                break;
            case OPERATION_UPDATE_GLOBAL_VARAIBLES:
                updateGlobaleVariables(dataObj, notifyMap);
                break;
            case OPERATION_UPDATE_ENTITY_STATUS:
                handleEntityUpdate(dataObj, notifyMap);
                break;
            case OPERATION_UPDATE_RULE_ASSOCIATIONS:
                handleRuleOrRGAssociationUpdate(dataObj, notifyMap);
                break;
            case OPERATION_RESULT_UPDATE:
                handleResultUpdate(notifyMap);
                break;
            case OPERATION_DELETE_DEVICE_GROUP:
                handleDeleteDeviceGroups(notifyMap);
                break;
            case OPERATION_UPDATE_REMEDIATION_COMPLETE:
                handleRemediationComplete();
                break;
            default:
                break;
        }
        // Reached after every handled or unknown code. Handlers swallow their own exceptions, so
        // the sender gets an acknowledgement even when the work failed.
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * Only role 2 applies the policy data. Under any other role the notification is acknowledged
     * and ignored.
     */
    private void updateStandardPolicyInProbe(HashMap<String, Object> notifyMap) {
        try {
            if (NmsUtil.getServerRole() == 2) {
                NCMComplianceEnterpriseMgr.getInstance().populatePolicyInProbe(notifyMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only role 1 answers, and only for a non-null, non-empty region ID, since that region is the
     * reply's destination.
     */
    private void handleDistributedDataRequest(String regionId) {
        try {
            if (NmsUtil.getServerRole() == 1 && regionId != null && !regionId.equals("")) {
                NCMComplianceEnterpriseMgr.getInstance().sendDistributedDataToProbeWithDelay(regionId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relays the same DataObject on module 2612 to every region returned by getRegionIds except
     * the one it came from, so the sender does not receive its own change back. Example: regions
     * [A, B, C] with sender B sends to A and then C. An exception partway through ends the loop,
     * so later regions are not sent to.
     */
    private void sendDataToOtherProbes(String regionId, DataObject dataObject)
    {
        try {
            List<String> probeRegions = NCMEEUtil.getInstance().getRegionIds();
            for (String probe : probeRegions) {
                if (!probe.equals(regionId)) {
                    ITOMEEDataTransfer.getInstance().sendData(probe, dataObject, 2612);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the central server the policy is relayed to the other probes before it is applied
     * locally; on any other server it is only applied. The DataObject entry here holds a
     * persistence DataObject, which is a different type from the framework DataObject of the same
     * name.
     */
    private void distributePolicyToAllServers(DataObject dataObject, HashMap<String, Object> notifyMap) {
        try {
            if (NCMEEUtil.isCentralServer()) {
                sendDataToOtherProbes(dataObject.getRegionID(), dataObject);
            }
            NCMComplianceEnterpriseMgr.getInstance().populatePolicyDOData((com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the policy and entity handlers, this method applies the change locally first and
     * relays it afterwards, so an exception in the local update skips the relay.
     */
    private void updateGlobaleVariables(DataObject dataObject, HashMap<String, Object> notifyMap) {
        try {
            NCMComplianceEnterpriseMgr.getInstance().handleGlobalVariablesUpdate(
                    (ArrayList) notifyMap.get(DATA_OBJECT_STRING));
            if (NCMEEUtil.isCentralServer()) {
                sendDataToOtherProbes(dataObject.getRegionID(), dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relays before applying, so the probes receive the status change even if the local update
     * throws.
     */
    private void handleEntityUpdate(DataObject dataObject, HashMap<String, Object> notifyMap) {
        try {
            if (NCMEEUtil.isCentralServer()) {
                sendDataToOtherProbes(dataObject.getRegionID(), dataObject);
            }
            NCMComplianceEnterpriseMgr.getInstance().updateEntityStatus((HashMap) notifyMap.get(DATA_OBJECT_STRING));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the central server acts, and the notification carries no payload for it.
     */
    private void handleRemediationComplete() {
        try {
            if (NCMEEUtil.isCentralServer()) {
                NCMComplianceEnterpriseMgr.getInstance().handleRemediationComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only probe servers apply rule or rule-group association changes. The persistence DataObject
     * and the additional parameters are passed on together.
     */
    private void handleRuleOrRGAssociationUpdate(DataObject dataObject, HashMap<String, Object> notifyMap) {
        try {
            if (NCMEEUtil.isProbeServer()) {
                NCMComplianceEnterpriseMgr.getInstance().handleRuleOrRuleGroupAssociationUpdate(
                        (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING),
                        (HashMap) notifyMap.get(ADDITIONAL_PARAMETERS_STRING));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs under any role and passes the sender's region ID along with the policy ID and the
     * additional parameters.
     */
    private void handlePolicyResourceAssociation(DataObject dataObject, HashMap<String, Object> notifyMap) {
        try {
            final Long policyId = (Long) notifyMap.get(DATA_OBJECT_STRING);
            final HashMap<String, Object> additionalParams = (HashMap<String, Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
            NCMComplianceEnterpriseMgr.getInstance().handlePolicyResourceAssociation(policyId, additionalParams, dataObject.getRegionID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like handleDistributedDataRequest: only role 1 replies, and only for a non-empty
     * region. The whole notification map is passed on as well.
     */
    private void handleDeviceGroupsRequest(String regionId, HashMap<String, Object> notifyMap) {
        try {
            if (NmsUtil.getServerRole() == 1 && regionId != null && !regionId.equals("")) {
                NCMComplianceEnterpriseMgr.getInstance().sendDeviceGroupsToProbeWithDelay(regionId, notifyMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of the device-group request: role 2 stores the groups sent to it.
     */
    private void updateDeviceGroupsInProbe(HashMap<String, Object> notifyMap) {
        try {
            if (NmsUtil.getServerRole() == 2) {
                NCMComplianceEnterpriseMgr.getInstance().populateDeviceGroupsInProbe(notifyMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each delete handler expects a Long[] of IDs under the DataObject key and delegates to a
     * WithDelay method of the manager under any role. Any other payload type throws
     * ClassCastException, which is printed and dropped.
     */
    private void handleDeleteRule(HashMap<String, Object> notifyMap) {
        try {
            final Long[] ruleIds = (Long[]) notifyMap.get(DATA_OBJECT_STRING);
            NCMComplianceEnterpriseMgr.getInstance().handleDeleteRuleWithDelay(ruleIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleDeletePolicy(HashMap<String, Object> notifyMap) {
        try {
            final Long[] policyIds = (Long[]) notifyMap.get(DATA_OBJECT_STRING);
            NCMComplianceEnterpriseMgr.getInstance().handleDeletePolicyWithDelay(policyIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleDeleteRuleGroup(HashMap<String, Object> notifyMap) {
        try {
            final Long[] ruleGroupIds = (Long[]) notifyMap.get(DATA_OBJECT_STRING);
            NCMComplianceEnterpriseMgr.getInstance().handleDeleteRuleGroupWithDelay(ruleGroupIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void handleDeleteCmdTemplates(HashMap<String, Object> notifyMap) {
        try {
            final Long[] commandTemplateIds = (Long[]) notifyMap.get(DATA_OBJECT_STRING);
            NCMComplianceEnterpriseMgr.getInstance().handleDeleteCmdTemplatesWithDelay(commandTemplateIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void handleDeleteDeviceGroups(HashMap<String, Object> notifyMap) {
        try {
            final Long[] deviceGroupIds = (Long[]) notifyMap.get(DATA_OBJECT_STRING);
            NCMComplianceEnterpriseMgr.getInstance().handleDeleteDeviceGroupsWithDelay(deviceGroupIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AdditionalParameters must be present, or the get on it throws NullPointerException, which is
     * printed. A null MARKED value is passed through unchanged.
     */
    private void handleIsDistColSyncInProbeDG(HashMap<String, Object> notifyMap) {
        try {
            final Long[] deviceGroupIds = (Long[]) notifyMap.get(DATA_OBJECT_STRING);
            final HashMap<String, Object> additionalParams = (HashMap<String, Object>) notifyMap.get(ADDITIONAL_PARAMETERS_STRING);
            Boolean marked = (Boolean)additionalParams.get(MARKED);
            NCMComplianceEnterpriseMgr.getInstance().handleIsDistColSyncInDGWithDelay(deviceGroupIds, marked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The central-group variant carries no MARKED flag, only the group IDs.
     */
    private void handleIsDistColSyncInCentralDG(HashMap<String, Object> notifyMap) {
        try {
            final Long[] deviceGroupIds = (Long[]) notifyMap.get(DATA_OBJECT_STRING);
            NCMComplianceEnterpriseMgr.getInstance().handleIsDistColSyncInCentralDGWithDelay(deviceGroupIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the whole notification map to the manager, not only its DataObject entry.
     */
    private void handleAddUpdate(HashMap<String, Object> notifyMap) {
        try {
            NCMComplianceEnterpriseMgr.getInstance().handleDataDistributionWithDelay(notifyMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also passes the full map and runs under any role.
     */
    private void handleResultUpdate(HashMap<String, Object> notifyMap) {
        try {
            NCMComplianceEnterpriseMgr.getInstance().handleResultUpdate(notifyMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the database update to the manager's executor, so this method returns, and the
     * acknowledgement is sent, before the status is written. The ID list is cast here and captured
     * by the lambda. An exception inside the task is not caught by this try block.
     */
    private void updateResourceComplianceStatusInCentral(HashMap<String, Object> notifyMap) {
        try {
            if (NCMEEUtil.isCentralServer()) {
                ArrayList<Long> resourceIds = (ArrayList<Long>) notifyMap.get(DATA_OBJECT_STRING);
                NCMComplianceEnterpriseMgr.getInstance().getExecutor().execute(() ->
                        NCMComplianceResultDao.getInstance().updateResourceComplianceStatus(resourceIds));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload maps each policy ID to its list of resource IDs. It is written on the executor,
     * as in the method above, so the same timing applies.
     */
    private void updateResourcePolicyComplianceStatusInCentral(HashMap<String, Object> notifyMap) {
        try {
            if (NCMEEUtil.isCentralServer()) {
                HashMap<Long, ArrayList<Long>> policyResourceMap = (HashMap<Long, ArrayList<Long>>) notifyMap.get(DATA_OBJECT_STRING);
                NCMComplianceEnterpriseMgr.getInstance().getExecutor().execute(() ->
                        NCMComplianceResultDao.getInstance().updateResourcePolicyStatus(policyResourceMap));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only probe servers run the check. The selection map under the DataObject key goes to the
     * manager as is.
     */
    private void runComplianceCheckInProbe(HashMap<String, Object> notifyMap) {
        try {
            if (NCMEEUtil.isProbeServer()) {
                HashMap<String, Object> selectionProps = (HashMap<String, Object>) notifyMap.get(DATA_OBJECT_STRING);
                NCMComplianceEnterpriseMgr.getInstance().runComplianceCheckInProbe(selectionProps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getModuleID() {
        return 2612;
    }

    @Override
    public void shutDown() {
        if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(2612);
        } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(2612);
        }
        instance = null;
    }

}
