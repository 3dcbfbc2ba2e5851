// Stand-in for the host's discovery utility: no NCM devices to sync here; no-op.
package com.adventnet.me.opmanager.server.discovery;

public class DiscoveryUtil
{
    private static final DiscoveryUtil INSTANCE = new DiscoveryUtil();

    public static DiscoveryUtil getInstance()
    {
        return INSTANCE;
    }

    public void syncOpmAndNcmDevices()
    {
    }
}
