// Stand-in for the host's flow-analyzer enterprise utility: this server is neither a flow collector nor a flow reporting server.
package com.adventnet.nfaee.util;

public class NFAEEUtil
{
    private static final NFAEEUtil INSTANCE = new NFAEEUtil();

    public static NFAEEUtil getInstance()
    {
        return INSTANCE;
    }

    public boolean isCollectorServer()
    {
        return false;
    }

    public boolean isReportingServer()
    {
        return false;
    }

    public void populateCentralInstallationKey(String key)
    {
    }
}
