// Stand-in for the host's watch settings: nothing reads the DNS flag here, so it is not kept.
package com.adventnet.nms.util;

public class WatchUtil {
    public static void setDNSEnabled(boolean enabled) {
    }
}
