// Stand-in for the host's device counter: no licensed device count here (0).
package com.adventnet.me.opmanager.server.util;

public class DeviceDetailsUtil
{
    public static int getManagedDeviceCountExcludingStorage()
    {
        return 0;
    }
}
