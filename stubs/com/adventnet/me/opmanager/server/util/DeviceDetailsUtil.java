// Stand-in for the host's device counter: managed devices (no storage devices are kept here).
package com.adventnet.me.opmanager.server.util;

public class DeviceDetailsUtil {
    public static int getManagedDeviceCountExcludingStorage() {
        return MODBUtil.getInstance().getAvailableDeviceCount();
    }
}
