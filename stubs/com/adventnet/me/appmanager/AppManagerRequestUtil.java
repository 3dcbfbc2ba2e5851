// Stand-in for the host's applications-manager licence push: no licence is installed here, so every count is 0 and every licence action refuses.
package com.adventnet.me.appmanager;

public class AppManagerRequestUtil {
    public static boolean applyLicenseForAppManager() {
        return false;
    }

    public static void pushSmsServerConfiguration(String smsType) {
    }

    public static void deleteSmsServer(String smsType) {
    }
}
