// Stand-in for the host's Meraki data loader: not present here; files are not loaded.
package com.adventnet.me.opmanager.wireless.meraki.discovery;

public class MerakiDiscoveryDBUtil {
    private static final MerakiDiscoveryDBUtil INSTANCE = new MerakiDiscoveryDBUtil();

    public static MerakiDiscoveryDBUtil getInstance() {
        return INSTANCE;
    }

    public void loadMultipleTablesFromZipInCentral(String file) {
    }

    public void loadDataFromFileInCentral(String table, String file) {
    }
}
