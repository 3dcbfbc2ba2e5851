// Stand-in for the host's discovery utility: no NCM devices to sync here; no-op.
package com.adventnet.me.opmanager.server.discovery;

public class DiscoveryUtil
{
    private static final DiscoveryUtil INSTANCE = new DiscoveryUtil();
    /** MO id of a device added through a remote poller to the poller's id; none here. */
    public final java.util.Map remotePollerDevMap = new java.util.concurrent.ConcurrentHashMap();

    public static DiscoveryUtil getInstance()
    {
        return INSTANCE;
    }

    public void doAuditEntryForMultipleDevices(java.util.Properties auditProps, String devices, String messageKey)
    {
    }

    public void syncOpmAndNcmDevices()
    {
    }
}
