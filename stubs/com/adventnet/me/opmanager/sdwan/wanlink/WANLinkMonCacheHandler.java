// Stand-in for the host's WAN-link monitor cache: nothing is cached here.
package com.adventnet.me.opmanager.sdwan.wanlink;

import com.adventnet.nms.topodb.ManagedObject;

public class WANLinkMonCacheHandler {
    private static final WANLinkMonCacheHandler INSTANCE = new WANLinkMonCacheHandler();

    public static WANLinkMonCacheHandler getInstance() {
        return INSTANCE;
    }

    public void addCache(ManagedObject mo, String region) {
    }

    public WANIPCacheDetails removeCache(long moID) {
        return null;
    }

    public WANIPCacheDetails getCache(long moID) {
        return null;
    }

    public void clearWANIPSite(WANIPCacheDetails cache) {
    }
}
