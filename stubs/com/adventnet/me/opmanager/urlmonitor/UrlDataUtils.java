// Stand-in for the host's URL-monitor utility: URL monitoring is not restricted here.
package com.adventnet.me.opmanager.urlmonitor;

public class UrlDataUtils
{
    public static boolean isURLMonitoringRestricted()
    {
        return false;
    }
}
