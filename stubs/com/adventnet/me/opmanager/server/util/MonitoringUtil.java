// Stand-in for the host's monitoring settings: a setting named in the instance settings is answered from there (typed), any other answers the given default.
package com.adventnet.me.opmanager.server.util;

public class MonitoringUtil {
    private static final MonitoringUtil INSTANCE = new MonitoringUtil();

    public static MonitoringUtil getInstance() {
        return INSTANCE;
    }

    public Object getMonitorSettingsValue(String key, String type, Object def) {
        String v = com.adventnet.nms.util.InstanceSettings.get(key, null);
        return v == null ? def : "boolean".equals(type) ? (Object) Boolean.valueOf(v.trim()) : v.trim();
    }
}
