// Stand-in for the host's wireless-controller data loader: not present here; files are not loaded.
package com.adventnet.me.opmanager.wireless.discovery;

public class WLCTopoUtil {
    private static final WLCTopoUtil INSTANCE = new WLCTopoUtil();
    /** Access points whose custom fields survive their deletion. */
    public static final java.util.Set<String> stopAdvanceMonitoringAPS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static WLCTopoUtil getInstance() {
        return INSTANCE;
    }

    public void loadDataFromFileInCentral(String file) {
    }

    public void loadRogueAPDataFromZipInCentral(String file) {
    }
}
