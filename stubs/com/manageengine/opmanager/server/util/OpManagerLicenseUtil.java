// Stand-in for the host's licence add-on activator: no licence is installed here, so every count is 0 and every licence action refuses; activation does nothing.
package com.manageengine.opmanager.server.util;

public class OpManagerLicenseUtil {
    private static final OpManagerLicenseUtil INSTANCE = new OpManagerLicenseUtil();

    public static OpManagerLicenseUtil getInstance() {
        return INSTANCE;
    }

    public void activateVIPolledData(String a, String b, String c, boolean activate) {
    }
}
