// Stand-in for the host's per-group device-down alarm settings: kept in memory by group id.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.statuspoll.DevicePollingConfigurations;
import com.adventnet.me.opmanager.server.utils.StatusPollUtil;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

public class AvailabilityUtil {
    private static final AvailabilityUtil INSTANCE = new AvailabilityUtil();
    private final Map<Long, Map> groups = new HashMap<>();

    public static AvailabilityUtil getInstance() {
        return INSTANCE;
    }

    /** A group without its own settings has the global ones. */
    public synchronized Map getDeviceDownAlarmSettings(Long groupId) {
        Map settings = groups.get(groupId);
        return settings == null ? StatusPollUtil.getDevicePollingConfigurations() : new HashMap(settings);
    }

    public synchronized boolean updateDeviceDownAlarmSettings(Properties props, HashMap<String, Integer> pollCounts, Properties messages, HashSet<Long> moids) {
        Long groupId = Long.valueOf(props.getProperty("entityIDs"));
        Map settings = new HashMap();
        for (String sev : new String[] {"attention", "trouble", "critical"}) {
            settings.put(sev + "PollCount", pollCounts.get(sev + "Poll"));
            settings.put(sev + "Msg", messages.getProperty(sev + "Poll"));
        }
        groups.put(groupId, settings);
        DevicePollingConfigurations.deviceDownAlarmConfigMap.putIfAbsent(groupId, groupId);
        return true;
    }

    public Properties getDDASAuditProps(Object[] args, boolean forGroup) {
        Properties audit = new Properties();
        audit.put("TIME", "" + System.currentTimeMillis());
        audit.put("DESCRIPTION", "Device down alarm settings updated" + (forGroup ? " for group " + args[6] : "") + ": " + java.util.Arrays.toString(args));
        return audit;
    }
}
