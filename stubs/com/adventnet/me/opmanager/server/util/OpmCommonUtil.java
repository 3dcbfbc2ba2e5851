// Stand-in for the host's common utility: fixed HTTP timeouts (30 s connect, 60 s read), no build details in the database, no applications-manager licence files.
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class OpmCommonUtil {
    private static final OpmCommonUtil INSTANCE = new OpmCommonUtil();

    public static OpmCommonUtil getInstance() {
        return INSTANCE;
    }

    public static int getConnectTimeout() {
        return 30000;
    }

    public static int getReadTimeout() {
        return 60000;
    }

    public Properties getBuildDetailsFromDB() {
        return new Properties();
    }

    public static void copyAPMLicense(String from, String to) {
    }

    public static void deleteTempAPMLicense(String file, boolean delete) {
    }

    public static boolean isFIPSModeEnabled() {
        return false;
    }
}
