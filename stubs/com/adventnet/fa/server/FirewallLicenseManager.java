// Stand-in for the host's firewall-analyzer licence manager: no licence is installed here, so every licence action refuses; managed firewall devices are the rows of its inventory (Resources).
package com.adventnet.fa.server;

import com.adventnet.me.opmanager.server.util.MODBUtil;

public class FirewallLicenseManager {
    private static final FirewallLicenseManager INSTANCE = new FirewallLicenseManager();

    public static FirewallLicenseManager getInstance() {
        return INSTANCE;
    }

    public int getManagedDeviceCount() {
        return MODBUtil.getInstance().getRowsCount("Resources");
    }

    public void resetDeviceLicense() {
    }
}
