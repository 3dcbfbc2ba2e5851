// Stand-in for the host's business-view map symbols: no maps are drawn here; no-op.
package com.adventnet.me.opmanager.server.businessview;

import com.adventnet.nms.topodb.ManagedObject;

public class BusinessViewRuntime {
    private static final BusinessViewRuntime INSTANCE = new BusinessViewRuntime();

    public static BusinessViewRuntime getInstance() {
        return INSTANCE;
    }

    public void addMapSymbols(ManagedObject mo) {
    }

    public void addBusinessViewSymbolsToCache(ManagedObject mo, String category) {
    }
}
