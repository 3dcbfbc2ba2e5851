// Stand-in for the host's logical-group sync: groups (name to properties) and their sync status kept in memory; groups received from central are added to the same holder.
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class LogicalGroupSyncUtil {
    private static final LogicalGroupSyncUtil INSTANCE = new LogicalGroupSyncUtil();
    private final Map<String, Properties> groups = new ConcurrentHashMap<>();
    private final Map<String, Integer> syncStatus = new ConcurrentHashMap<>();

    public static LogicalGroupSyncUtil getInstance() {
        return INSTANCE;
    }

    public int getGroupSyncStatus(String groupName) {
        return syncStatus.getOrDefault(groupName, 0);
    }

    public void updateSyncStatus(String groupName, int status) {
        syncStatus.put(groupName, status);
    }

    /** {groupName: its properties}; the properties are a copy. */
    public Map getGroupPropsForOPMEESync(String groupName) {
        Map result = new HashMap();
        Properties props = groups.get(groupName);
        if (props != null) {
            Properties copy = new Properties();
            copy.putAll(props);
            result.put(groupName, copy);
        }
        return result;
    }

    public void initiateSyncToSubGroups(String groupName, int status, String probes) {
    }

    public void initiateSettingsSyncForGroups(String groupName, Map<String, Properties> groupDetails, String[] probes) {
    }

    public void syncLogicalGroupsFromCentral(Map data, boolean fromCentral) {
        for (Object e : data.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            if (entry.getValue() instanceof Properties) {
                groups.put(String.valueOf(entry.getKey()), (Properties) entry.getValue());
            }
        }
    }

    /** Central and probe use the same group ids here. */
    public long getProbeGroupID(long centralGroupId) {
        return centralGroupId;
    }

    public String getProbeGroupName(Long centralGroupId) {
        for (Map.Entry<String, Properties> e : groups.entrySet()) {
            if (String.valueOf(centralGroupId).equals(String.valueOf(e.getValue().get("sync_groupId")))) {
                return e.getKey();
            }
        }
        return null;
    }
}
