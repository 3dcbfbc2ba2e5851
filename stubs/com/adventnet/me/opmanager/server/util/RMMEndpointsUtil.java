// Stand-in for the host's RMM endpoint licence counters: no RMM licence here, nothing is counted.
package com.adventnet.me.opmanager.server.util;

public class RMMEndpointsUtil {
    private static final RMMEndpointsUtil INSTANCE = new RMMEndpointsUtil();

    public static RMMEndpointsUtil getInstance() {
        return INSTANCE;
    }

    public void updateEndpointCountOnBulkDeletion(String[] devices) {
    }

    public void updateManagedEndpointsCount(int managed, Long siteID) {
    }

    public void updateManagedEndpointsCount(int managed, Long siteID, Long moID) {
    }

    public Long getUserIDForAPIKey(String apiKey) {
        return -1L;
    }
}
