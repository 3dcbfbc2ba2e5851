// Stand-in for the host's MSP logical-entity cache: nothing is cached here.
package com.me.itom.ndm.conf.logicalentity;

import com.adventnet.nms.topodb.ManagedObject;

public class LogicalEntityCacheHandler {
    private static final LogicalEntityCacheHandler INSTANCE = new LogicalEntityCacheHandler();

    public static LogicalEntityCacheHandler getInstance() {
        return INSTANCE;
    }

    public void addLogicalEntity(ManagedObject mo, String region) {
    }

    public void removeLogicalEntity(ManagedObject mo) {
    }
}
