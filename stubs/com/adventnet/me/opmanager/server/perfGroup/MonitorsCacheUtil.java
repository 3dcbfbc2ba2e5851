// Stand-in for the host's monitor perf-group cache: "agent|policy|protocol" to perf group id, in memory.
package com.adventnet.me.opmanager.server.perfGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MonitorsCacheUtil
{
    private static final MonitorsCacheUtil INSTANCE = new MonitorsCacheUtil();
    private final Map<String, Long> cache = new ConcurrentHashMap<>();

    public static MonitorsCacheUtil getInstance()
    {
        return INSTANCE;
    }

    public void addDevicePerfGroupCache(String agent, String policyName, String protocol, long perfGroupId)
    {
        cache.put(agent + "|" + policyName + "|" + protocol, perfGroupId);
    }
}
