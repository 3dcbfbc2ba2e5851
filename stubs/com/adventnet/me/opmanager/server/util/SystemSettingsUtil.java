// Stand-in for the host's system settings: kept in memory by category; nothing to reload here.
package com.adventnet.me.opmanager.server.util;

public class SystemSettingsUtil {
    private static final SystemSettingsUtil INSTANCE = new SystemSettingsUtil();

    public static SystemSettingsUtil getInstance() {
        return INSTANCE;
    }

    public void reloadInstanceData() {
    }

    private final java.util.Map<String, java.util.Map<String, String[]>> settings = new java.util.concurrent.ConcurrentHashMap<>();

    public void updateSystemSettings(java.util.Map<String, String[]> values, String category) {
        settings.computeIfAbsent(category, k -> new java.util.concurrent.ConcurrentHashMap<>()).putAll(values);
    }

    public java.util.Map<String, Object> getDiscoverySettings() {
        return new java.util.HashMap<>(settings.getOrDefault("DiscoverySettings", new java.util.HashMap<>()));
    }
}
