// Stand-in for the host's switch-port counter: no switch ports are monitored here (0).
package com.adventnet.netutils.spm.util;

public class SPMUtil
{
    public static long addedPortCount()
    {
        return 0;
    }

    public static Long getDefaultGroupId()
    {
        return 1L;
    }

    /** No switch is monitored here, so no configuration has a switch resource. */
    public static String getSwitchResourceID(String configId)
    {
        return null;
    }
}
