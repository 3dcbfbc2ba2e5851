// Stand-in for the host's switch-port utility: added ports are the managed ports of the switch-port configurations.
package com.adventnet.netutils.spm.util;

public class SPMUtil {
    public static long addedPortCount() {
        return Long.parseLong(com.adventnet.netutils.fw.OpUtilsLicenseManager.getManagedPortsCount());
    }

    public static Long getDefaultGroupId() {
        return 1L;
    }

    /** No switch is monitored here, so no configuration has a switch resource. */
    public static String getSwitchResourceID(String configId) {
        return null;
    }
}
