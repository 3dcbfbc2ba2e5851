// Stand-in for the host's network-watch settings: the flag is kept, nothing reads it here.
package com.adventnet.nms.util;

public class NetWatchUtil
{
    private static volatile boolean appendDomainName;

    public static void setAppendDomainName(boolean append)
    {
        appendDomainName = append;
    }
}
