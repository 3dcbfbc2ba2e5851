// Stand-in for the host's failover utility: a single server in PRIMARY mode with no failover peer; licence validation and licence download refuse.
package com.adventnet.nms.util;

import java.util.Properties;

public class FailOverUtil {
    public static String getServerMode() {
        return "PRIMARY";
    }

    public static Properties getFailoverDetails() {
        return new Properties();
    }

    public static boolean doValidateLicense(String home, String licenseFile) {
        return false;
    }

    public static boolean downloadFile(String host, String port, String method, boolean https, String file) {
        return false;
    }
}
