// Stand-in for the host's OpUtils IPAM API utility: no IP address is known to the host IPAM module here; text values count as set when not blank.
package com.adventnet.netutils.api.ipam;

public class IPAMAPIUtil {
    public static String getResourceId(String ipAddress) {
        return null;
    }

    public static boolean isNotNull(String value) {
        return value != null && !value.trim().isEmpty() && !"null".equals(value);
    }
}
