// Stand-in for the host's interface templates: interface severities kept in memory; no per-group interface thresholds here.
package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.ds.query.DataSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class IntfTemplatesDBUtil {
    private static final IntfTemplatesDBUtil INSTANCE = new IntfTemplatesDBUtil();
    private final Map<Object, Object> severity = new LinkedHashMap<>();

    public static IntfTemplatesDBUtil getInstance() {
        return INSTANCE;
    }

    /** Status id to {Severity}. */
    public synchronized Map getInterfaceSeverity() {
        Map result = new LinkedHashMap();
        for (Map.Entry<Object, Object> e : severity.entrySet()) {
            result.put(e.getKey(), new HashMap<>(Map.of("Severity", e.getValue())));
        }
        return result;
    }

    public synchronized void saveInterfaceSeverity(Map<Object, Object> values) {
        severity.putAll(values);
    }

    public Map showValuesForInterfaceThreshold(DataSet dataSet, long groupId) {
        return new HashMap();
    }

    public void updateInterfaceGroupThresholdInBulk(Map settings, String groupName, String interval, String failureThreshold) {
    }
}
