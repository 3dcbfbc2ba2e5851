// Stand-in for the host's licence utility: no licence is installed here, so every count is 0 and every licence action refuses (no type, no add-on, limits "0", not evaluation or subscription).
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class LicenseUtil {
    private static final LicenseUtil INSTANCE = new LicenseUtil();

    public static LicenseUtil getInstance() {
        return INSTANCE;
    }

    public String getLicenseTypeString() {
        return null;
    }

    public boolean isAddonEnabled(String addon) {
        return false;
    }

    public String getMaxInterfacesCountAllowed() {
        return "0";
    }

    public Properties getModuleProperties(String module) {
        return null;
    }

    public String getMaxAllowedURLCount() {
        return "0";
    }

    public static boolean isSubscriptionUser() {
        return false;
    }

    public static boolean isEvaluationUserNew() {
        return false;
    }

    public static void refreshSession() {
    }

    public static boolean isNetworkEdition() {
        return false;
    }

    public static boolean isLiteDeviceSupported() {
        return false;
    }
}
