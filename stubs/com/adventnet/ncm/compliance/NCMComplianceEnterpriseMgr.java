// Stand-in for the host's NCM compliance manager: NCM is not installed, so nothing is stored or sent; its executor runs a task at once.
package com.adventnet.ncm.compliance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

public class NCMComplianceEnterpriseMgr {
    private static final NCMComplianceEnterpriseMgr INSTANCE = new NCMComplianceEnterpriseMgr();

    public static NCMComplianceEnterpriseMgr getInstance() {
        return INSTANCE;
    }

    private final Executor executor = Runnable::run;

    public Executor getExecutor() {
        return executor;
    }

    public void populatePolicyInProbe(HashMap<String, Object> map) {
    }

    public void sendDistributedDataToProbeWithDelay(String regionId) {
    }

    public void populatePolicyDOData(com.adventnet.persistence.DataObject dObj) {
    }

    public void handleGlobalVariablesUpdate(ArrayList variables) {
    }

    public void updateEntityStatus(HashMap status) {
    }

    public void handleRemediationComplete() {
    }

    public void handleRuleOrRuleGroupAssociationUpdate(com.adventnet.persistence.DataObject dObj, HashMap params) {
    }

    public void handlePolicyResourceAssociation(Long policyId, HashMap<String, Object> params, String regionId) {
    }

    public void sendDeviceGroupsToProbeWithDelay(String regionId, HashMap<String, Object> map) {
    }

    public void populateDeviceGroupsInProbe(HashMap<String, Object> map) {
    }

    public void handleDeleteRuleWithDelay(Long[] ids) {
    }

    public void handleDeletePolicyWithDelay(Long[] ids) {
    }

    public void handleDeleteRuleGroupWithDelay(Long[] ids) {
    }

    public void handleDeleteCmdTemplatesWithDelay(Long[] ids) {
    }

    public void handleDeleteDeviceGroupsWithDelay(Long[] ids) {
    }

    public void handleIsDistColSyncInDGWithDelay(Long[] ids, Boolean marked) {
    }

    public void handleIsDistColSyncInCentralDGWithDelay(Long[] ids) {
    }

    public void handleDataDistributionWithDelay(HashMap<String, Object> map) {
    }

    public void handleResultUpdate(HashMap<String, Object> map) {
    }

    public void runComplianceCheckInProbe(HashMap<String, Object> selectionProps) {
    }
}
