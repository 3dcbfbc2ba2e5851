// Stand-in for the host's IP/switch-port licence manager: no licence is installed here, so every count is 0 and every licence action refuses.
package com.adventnet.netutils.fw;

public class OpUtilsLicenseManager
{
    public static String getManagedIPsCount()
    {
        return "0";
    }

    public static String getManagedPortsCount()
    {
        return "0";
    }

    public static void updateDDILicenseStatusInAllSessions()
    {
    }
}
