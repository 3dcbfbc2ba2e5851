// Stand-in for the host's licence framework: no licence is installed here, so every limit refuses (allowed "0"); usage is counted from the host's tables.
package com.me.opmanager.server.license;

import com.adventnet.fa.server.FirewallLicenseManager;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;

public class LicenseFrameWorkAPI {
    private static final LicenseFrameWorkAPI INSTANCE = new LicenseFrameWorkAPI();

    public static LicenseFrameWorkAPI getInstance() {
        return INSTANCE;
    }

    /** Usage of a module: managed devices (1), interfaces (2), firewall devices (12), IPAM addresses (13), switch ports (14); the other modules are not counted here (0). */
    public int getAvailableModuleCount(int module) {
        switch (module) {
            case 1: return MODBUtil.getInstance().getAvailableDeviceCount();
            case 2: return MODBUtil.getInstance().getRowsCount("SnmpInterface");
            case 12: return FirewallLicenseManager.getInstance().getManagedDeviceCount();
            case 13: return Integer.parseInt(OpUtilsLicenseManager.getManagedIPsCount());
            case 14: return Integer.parseInt(OpUtilsLicenseManager.getManagedPortsCount());
            default: return 0;
        }
    }

    public String getAllowedModuleCountAsString(int module) {
        return "0";
    }

    public void loadAvailableCountCache() {
    }

    public void loadLicenseObj() {
    }
}
