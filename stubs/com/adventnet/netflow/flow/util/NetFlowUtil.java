// Stand-in for the host's NetFlow module: no NetFlow here, so caches are not kept; new ids come from in-memory counters.
package com.adventnet.netflow.flow.util;

import java.util.concurrent.atomic.AtomicLong;

public class NetFlowUtil {
    private static final NetFlowUtil INSTANCE = new NetFlowUtil();
    private final AtomicLong routerId = new AtomicLong(System.currentTimeMillis()), idGenId = new AtomicLong(System.currentTimeMillis()), nwIntfId = new AtomicLong(System.currentTimeMillis());

    public static NetFlowUtil getInstance() {
        return INSTANCE;
    }

    public static void populateRawEnabledIds() {
    }

    public void populateCache() {
    }

    public static void populateBussListToMemory() {
    }

    public static void populateAPGrpListToMemory() {
    }

    public void populateIntOutSpeed() {
    }

    public void updateRouterTbl(Long routerID, String dataSpace) {
    }

    public void reloadCollectorConfig() {
    }

    public void populateFileMetaTableEndIndex() {
    }

    public long getNewRouterID() {
        return routerId.incrementAndGet();
    }

    public Long getNewIDGenID() {
        return idGenId.incrementAndGet();
    }

    public Long getNewNwIntfID() {
        return nwIntfId.incrementAndGet();
    }
}
