// Stand-in for the host's NetFlow caches: no NetFlow here; no-op.
package com.adventnet.netflow.flow.util;

public class NetFlowCacheMgr {
    private static final NetFlowCacheMgr INSTANCE = new NetFlowCacheMgr();

    public static NetFlowCacheMgr getSingletonInstance() {
        return INSTANCE;
    }

    public void addToapMacRouterIDHash(Long apMacId, Long routerID) {
    }

    public void addToIntrfcRouterIDHash(Long interfaceID, Long routerID) {
    }
}
