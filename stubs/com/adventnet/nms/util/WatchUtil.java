// Stand-in for the host's watch settings: the DNS flag is kept, nothing reads it here.
package com.adventnet.nms.util;

public class WatchUtil
{
    private static volatile boolean dnsEnabled = true;

    public static void setDNSEnabled(boolean enabled)
    {
        dnsEnabled = enabled;
    }
}
