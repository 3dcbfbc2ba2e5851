// Stand-in for the host's switch-port counter: no switch ports are monitored here (0).
package com.adventnet.netutils.spm.util;

public class SPMUtil
{
    public static long addedPortCount()
    {
        return 0;
    }
}
