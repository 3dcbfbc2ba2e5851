// Stand-in for the host's cached alarm: one entity's alert row; its probe is the probe of the alert's source device.
package com.me.opmanager.server.cache;

import java.util.Properties;

public class AlarmCache {
    private final Properties row;

    public AlarmCache(Properties row) {
        this.row = row;
    }

    public int getSeverity() {
        return Integer.parseInt(row.getProperty("SEVERITY", "5"));
    }

    /** The alarm's cycle: here the id of the entity's alert row (one row per entity). */
    public long getCycleId() {
        return Long.parseLong(row.getProperty("ID", "-1"));
    }

    public String getEventType() {
        return row.getProperty("EVENTTYPE");
    }

    public long getProbeID() {
        DeviceCache d = DeviceCacheHandler.getInstance().getDevice(row.getProperty("SOURCE"));
        return d == null ? -1 : d.getProbeID();
    }

    public String getAlarmCode() {
        return row.getProperty("ALARMCODE");
    }
}
