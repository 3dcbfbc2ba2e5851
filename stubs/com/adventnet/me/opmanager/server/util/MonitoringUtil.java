// Stand-in for the host's monitoring settings: no settings are stored here, so each answers the given default.
package com.adventnet.me.opmanager.server.util;

public class MonitoringUtil
{
    private static final MonitoringUtil INSTANCE = new MonitoringUtil();

    public static MonitoringUtil getInstance()
    {
        return INSTANCE;
    }

    public Object getMonitorSettingsValue(String key, String type, Object def)
    {
        return def;
    }
}
