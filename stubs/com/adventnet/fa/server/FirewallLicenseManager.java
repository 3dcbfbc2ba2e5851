// Stand-in for the host's firewall-analyzer licence manager: no licence is installed here, so every count is 0 and every licence action refuses.
package com.adventnet.fa.server;

public class FirewallLicenseManager
{
    private static final FirewallLicenseManager INSTANCE = new FirewallLicenseManager();

    public static FirewallLicenseManager getInstance()
    {
        return INSTANCE;
    }

    public int getManagedDeviceCount()
    {
        return 0;
    }

    public void resetDeviceLicense()
    {
    }
}
