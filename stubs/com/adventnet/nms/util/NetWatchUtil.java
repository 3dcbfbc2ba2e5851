// Stand-in for the host's network-watch settings: nothing reads the flag here, so it is not kept.
package com.adventnet.nms.util;

public class NetWatchUtil {
    public static void setAppendDomainName(boolean append) {
    }
}
