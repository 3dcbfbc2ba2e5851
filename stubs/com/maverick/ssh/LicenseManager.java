// Stand-in for the licensed SSH client API's licence store: keeps the licence the host gives (none here).
package com.maverick.ssh;

public class LicenseManager {
    private static volatile String licence;

    public static void addLicense(String l) {
        licence = l;
    }

    static boolean isLicensed() {
        return licence != null && !licence.isEmpty();
    }
}
