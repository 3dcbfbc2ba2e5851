// Stand-in for the host's data-collection audit counters: counts are dropped here.
package com.adventnet.me.opmanager.server.audit;

public class DataCollectionAudit {
    private static final DataCollectionAudit INSTANCE = new DataCollectionAudit();

    public static DataCollectionAudit getInstance() {
        return INSTANCE;
    }

    public void increamentModuleDataCount(String probeName, String module, long time) {
    }

    public void incrementEventMap(String eventType, String probeName) {
    }
}
