// Stand-in for the host's logical groups: no groups here (no-op, group id -1).
package com.adventnet.me.opmanager.server.util;

import java.util.Map;

public class LogicalGroupUtil {
    private static final LogicalGroupUtil INSTANCE = new LogicalGroupUtil();

    public static LogicalGroupUtil getInstance() {
        return INSTANCE;
    }

    public long getGroupId(String groupName) {
        return -1;
    }

    public void handleGroupStatusAfterMoDeletion(String name, String category, String moID, Map interfaceMoNames) {
    }

    /** Central and probe use the same group names here. */
    public java.util.HashMap getCentralVsProbeSyncedGroupNameMap() {
        return new java.util.HashMap();
    }

    public String getProbeGroupName(String centralName, java.util.HashMap map) {
        return map.containsKey(centralName) ? String.valueOf(map.get(centralName)) : centralName;
    }

    public String getDisplayName(String groupName) {
        return groupName;
    }

    public String getDisplayName(long groupId) {
        return String.valueOf(groupId);
    }

    public java.util.HashSet<Long> getDevicesFromGroups(String groupIds) {
        return new java.util.HashSet<>();
    }

    public java.util.Map getGroupThreshold(String groupName) {
        return new java.util.HashMap();
    }

    public com.adventnet.ds.query.DataSet getGroupEditIntfThresholdDObjForInterface(long groupId, java.sql.Connection conn) {
        return null;
    }
}
