// Stand-in for the host's wireless licence counter: no licence is installed here, so every count is 0 and every licence action refuses.
package com.adventnet.me.opmanager.wireless.utils;

public class WLCLicenseUtil {
    private static final WLCLicenseUtil INSTANCE = new WLCLicenseUtil();

    public static WLCLicenseUtil getInstance() {
        return INSTANCE;
    }

    public int getAvailableAPsCount() {
        return 0;
    }
}
