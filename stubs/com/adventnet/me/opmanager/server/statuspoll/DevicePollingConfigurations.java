// Stand-in for the host's device-polling cache: group id to device-down profile id, filled by AvailabilityUtil; nothing else to reload.
package com.adventnet.me.opmanager.server.statuspoll;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DevicePollingConfigurations {
    public static final Map<Long, Long> deviceDownAlarmConfigMap = new ConcurrentHashMap<>();

    public static void setDevicePollingConfigurations() {
    }

    public static void loadDeviceDownAlarmSettings() {
    }
}
