// Stand-in for the host's Windows-domain counters: no racks, users or APM monitors here (0).
package com.manageengine.opmanager.server.adauthentication;

public class WinDomainDiscoveryUtil {
    private static final WinDomainDiscoveryUtil INSTANCE = new WinDomainDiscoveryUtil();

    public static WinDomainDiscoveryUtil getInstance() {
        return INSTANCE;
    }

    public int getNumberOfRacks() {
        return 0;
    }

    public int getAPMMonitorsCount() {
        return 0;
    }

    public int getNumberOfUsers() {
        return 0;
    }
}
