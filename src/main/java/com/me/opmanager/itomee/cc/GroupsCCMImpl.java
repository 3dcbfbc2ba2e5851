/*
 * Builds and applies the GROUPS sync type for logical groups. On the sending side, add and update
 * read a group's properties through LogicalGroupSyncUtil and set the group's sync status to 3. For
 * group-type groups they cascade that status to sub-groups, and for device-type groups they
 * schedule a delayed device-down settings sync. They then return the property map with operation,
 * user and UID metadata. On the receiving side, processCentralRequest strips that metadata, hands
 * the remaining map to LogicalGroupSyncUtil and records an audit entry. Delete returns no data,
 * and initiateSync is empty.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeValidationData;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.LogicalGroupSyncUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class GroupsCCMImpl extends AbstractCCManager {
    /**
     * Serves both as the audit module key and as the module in every doAudit call made here.
     */
    private final String moduleName = "webclient.logicalgroup.add.success";

    @Override
    Object getAddData(final Map<String,Object> params) throws Exception {
        final String groupName = (String)params.get(CCMConstants.CONFIGURATIONUID);
        setConfigurationName(LogicalGroupUtil.getInstance().getDisplayName(groupName));
        final int previousSyncStatus = LogicalGroupSyncUtil.getInstance().getGroupSyncStatus(groupName);

        // Only a stored sync status of 0 or 3 lets the add go ahead. Any other status throws
        // before anything is changed.
        if(previousSyncStatus != 0 && previousSyncStatus != 3 ){
            OpManagerLogger.DISTOUT.log("GroupsCCMImpl :: getAddData :: Sync to All Probes is already enabled for the group :: "+groupName,3);
            throw new Exception("Sync to All Probes is already enabled for the group : "+groupName); //No I18N
        } else {
            OpManagerLogger.DISTOUT.log("GroupsCCMImpl :: getAddData :: constructing the add DO for Groups : "+groupName,4);
            final Map groupSyncData = LogicalGroupSyncUtil.getInstance().getGroupPropsForOPMEESync(groupName);
            // The status is set to 3 before the payload is finished. If an exception occurs later
            // in this method, the group is left at 3, which the check above still accepts on a
            // retry.
            LogicalGroupSyncUtil.getInstance().updateSyncStatus(groupName, 3);
            final Properties groupPropsObj = (Properties)groupSyncData.get(groupName);
            // A groupType of "group" cascades status 3 to the sub-groups, with the target probes
            // joined by commas; for example, probes p1 and p2 give "p1,p2".
            if(groupPropsObj.get("groupType").equals("group")){
                LogicalGroupSyncUtil.getInstance().initiateSyncToSubGroups(groupName, 3, String.join(",", getProbes()));
            }
            groupPropsObj.put("syncStatus",3);
            // groupName must contain a hyphen. The text before the last hyphen is sent as
            // groupName, for example "Routers-12" gives "Routers", and the full name goes as
            // sync_groupMOName. Without a hyphen, substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            final String actualGrpName = groupName.substring(0, groupName.lastIndexOf("-"));
            groupPropsObj.put("groupName",actualGrpName);
            groupPropsObj.put("sync_groupId", LogicalGroupUtil.getInstance().getGroupId(groupName));
            groupPropsObj.put("sync_groupMOName",groupName);
            groupSyncData.put(groupName,groupPropsObj);
            groupSyncData.put("operation",CCMConstants.ADD); //No I18N
            // Requires API thread properties: outside a request, APIThreadLocal.get() is null and
            // this line throws. ConfigurationCCImpl instead falls back to "System".
            final String user = ((Properties)APIThreadLocal.get()).getProperty(CCMConstants.USERNAME); //No I18N
            groupSyncData.put("UserDetails", user); // No I18N
            groupSyncData.put("configurationUID",groupName); //No I18N
            // Device groups get the device-down settings sync in the background, and this call
            // returns at once.
            if(groupPropsObj.get("groupType").equals("device")){
                initiateDeviceDownSettingsSyncForGroup(groupName, getProbes());
            }
            OpManagerLogger.DISTOUT.log("GroupsCCMImpl :: getAddData :: Constructed the add DO for Groups : "+groupSyncData,4);
            return groupSyncData;
        }
    }

    @Override
    Object getUpdateData(final Map<String,Object> params) throws Exception {
        final String groupName = (String)params.get(CCMConstants.CONFIGURATIONUID);
        setConfigurationName(LogicalGroupUtil.getInstance().getDisplayName(groupName));
        final int previousSyncStatus = LogicalGroupSyncUtil.getInstance().getGroupSyncStatus(groupName);
        if(previousSyncStatus != 0 && previousSyncStatus != 3 ){
            OpManagerLogger.DISTOUT.log("GroupsCCMImpl :: getAddData :: Sync to All Probes is already enabled for the group :: "+groupName,3);
            throw new Exception("Sync to All Probes is already enabled for the group : "+groupName); //No I18N
        } else {
            OpManagerLogger.DISTOUT.log("GroupsCCMImpl :: getUpdateData :: constructing the update DO for Groups : "+groupName,4);
            final Map groupSyncData = LogicalGroupSyncUtil.getInstance().getGroupPropsForOPMEESync(groupName);
            LogicalGroupSyncUtil.getInstance().updateSyncStatus(groupName, 3);
            final Properties groupPropsObj = (Properties)groupSyncData.get(groupName);
            if(groupPropsObj.get("groupType").equals("group")){
                LogicalGroupSyncUtil.getInstance().initiateSyncToSubGroups(groupName, 3, String.join(",", getProbes()));
            }
            groupSyncData.put(groupName,groupPropsObj);
            groupSyncData.put("operation",CCMConstants.UPDATE); //No I18N
            final String user = ((Properties)APIThreadLocal.get()).getProperty(CCMConstants.USERNAME); //No I18N
            groupSyncData.put("UserDetails", user); // No I18N
            groupSyncData.put("configurationUID",groupName); //No I18N
            if(groupPropsObj.get("groupType").equals("device")){
                initiateDeviceDownSettingsSyncForGroup(groupName, getProbes());
            }
            OpManagerLogger.DISTOUT.log("GroupsCCMImpl :: getUpdateData :: Constructed the update DO for Groups : "+groupSyncData,4);
            return groupSyncData;
        }
    }

    @Override
    Object getDeleteData(final Map<String,Object> params) {

        return null;
    }

    /**
     * Starts a named thread that waits 5 seconds and then syncs settings for a single device-type
     * group entry to the given probes. Failures inside the thread are only logged and never reach
     * the caller.
     */
    private void initiateDeviceDownSettingsSyncForGroup(final String groupName, final String[] probes){
        try {
            new Thread(()->{
                try {
                    Thread.sleep(5000);
                    final Map<String, Properties> groupDetails = new HashMap<String, Properties>();
                    final Properties groupProps = new Properties();
                    groupProps.put("groupType", "device"); //No I18N
                    groupDetails.put(groupName, groupProps);
                    LogicalGroupSyncUtil.getInstance().initiateSettingsSyncForGroups(groupName, groupDetails, probes);
                } catch (Exception e1){
                    OpManagerLogger.DISTERR.fail("GroupsCCMImpl :: initiateDeviceDownSettingsSyncForGroup :: An error occurred while initiating device down settings sync for group : "+groupName+" :: Error :: "+e1.getMessage(), e1);
                }
            }, "DeviceDownSettingsGroupSyncThread").start();
        } catch (Exception e){
            OpManagerLogger.DISTERR.fail("GroupsCCMImpl :: initiateDeviceDownSettingsSyncForGroup :: An error occurred while initiating device down settings sync for group : "+groupName+" :: Error :: "+e.getMessage(), e);
        }
    }

/******************************************PROBE SIDE HANDLING********************************************/
    @Override
    public void processCentralRequest(Object object) {
        OpManagerLogger.DISTOUT.log("GroupsCCMImpl :: processCentralRequest :: Going to process the central's request.",4);
        // The three metadata keys are removed from the received map, so only the group entries
        // remain when it is passed to syncLogicalGroupsFromCentral.
        final String configurationUID = (String)((Map)object).remove("configurationUID"); //No I18N
        HashMap map = LogicalGroupUtil.getInstance().getCentralVsProbeSyncedGroupNameMap();
        final String grpName = LogicalGroupUtil.getInstance().getProbeGroupName(configurationUID, map); //method to fetch the probe's group name (MO name appended with grp id)
        // The display name comes from the probe-side group name rather than the central UID, and
        // it is stored for the audit entries.
        setConfigurationName(LogicalGroupUtil.getInstance().getDisplayName(grpName));
        final String userName = (String)((Map)object).remove("UserDetails");
        final String operation = (String)((Map)object).remove("operation");
        try {
            // Add and update are matched case-insensitively and make the same sync call; any other
            // operation value skips the sync call.
            if (CCMConstants.ADD.equalsIgnoreCase(operation)) {
                OpManagerLogger.DISTOUT.log("GroupsCCMImpl :: processCentralRequest :: Adding the group : " + configurationUID, 4);
                LogicalGroupSyncUtil.getInstance().syncLogicalGroupsFromCentral((Map)object, true);
            } else if (CCMConstants.UPDATE.equalsIgnoreCase(operation)) {
                OpManagerLogger.DISTOUT.log("GroupsCCMImpl :: processCentralRequest :: Updating the group : " + configurationUID, 4);
                LogicalGroupSyncUtil.getInstance().syncLogicalGroupsFromCentral((Map)object, true);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("GroupsCCMImpl :: An error occurred while processing the central reqeust in the probe :: "+e.getMessage(), e);
            // A failed sync is audited with action failed and returns before the success audit.
            doAudit(moduleName, CCMConstants.GROUP_TYPE, CCMConstants.FAILED, getConfigurationName(), userName);
            return;
        }
        // A successful sync is audited with action update, even when the operation was add.
        doAudit(moduleName, CCMConstants.GROUP_TYPE, CCMConstants.UPDATE, getConfigurationName(), userName);
    }

    @Override
    public boolean isAuthorizedRequest(ScopeValidationData scopeData, HttpServletRequest request) {
        Long userID = scopeData.getUserId();
        Set<String> permission = ITOMAAAUtil.getPermissionsForUser(userID);
        // Only the deviceAndInterfaceGroupsWrite permission is checked; the request itself is not
        // read.
        return permission.contains("deviceAndInterfaceGroupsWrite");
    }

    @Override
    public void initiateSync(String probeName) {
    }

    @Override
    public String getAuditModule() {
        return moduleName;
    }
}
