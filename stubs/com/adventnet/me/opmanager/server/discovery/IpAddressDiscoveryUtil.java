// Stand-in for the host's IP-address discovery data: none is kept here; no-op.
package com.adventnet.me.opmanager.server.discovery;

public class IpAddressDiscoveryUtil {
    private static final IpAddressDiscoveryUtil INSTANCE = new IpAddressDiscoveryUtil();

    public static IpAddressDiscoveryUtil getInstance() {
        return INSTANCE;
    }

    public void removeProbeSpecificIpAddressData(long probeId) {
    }
}
