// Stand-in for the host's monitor perf-group cache: nothing here reads the cache, so the ids are not kept.
package com.adventnet.me.opmanager.server.perfGroup;

public class MonitorsCacheUtil {
    private static final MonitorsCacheUtil INSTANCE = new MonitorsCacheUtil();

    public static MonitorsCacheUtil getInstance() {
        return INSTANCE;
    }

    public void addDevicePerfGroupCache(String agent, String policyName, String protocol, long perfGroupId) {
    }
}
