// Stand-in for the host's cached alarm: one entity's alert row.
package com.me.opmanager.server.cache;

import java.util.Properties;

public class AlarmCache
{
    private final Properties row;

    public AlarmCache(Properties row)
    {
        this.row = row;
    }

    public int getSeverity()
    {
        return Integer.parseInt(row.getProperty("SEVERITY", "5"));
    }

    public String getAlarmCode()
    {
        return row.getProperty("ALARMCODE");
    }
}
