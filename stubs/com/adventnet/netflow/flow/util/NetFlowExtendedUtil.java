// Stand-in for the host's NetFlow extended utility: no NetFlow here; no-op.
package com.adventnet.netflow.flow.util;

public class NetFlowExtendedUtil {
    private static final NetFlowExtendedUtil INSTANCE = new NetFlowExtendedUtil();

    public static NetFlowExtendedUtil getInstance() {
        return INSTANCE;
    }

    public static void populateManagementIPCache() {
    }

    public static void populateApMacNameCache() {
    }

    public void populateDevIPCriteriaList() {
    }

    public void checkAndUpdateRouterMap(String routerIP, Long routerID, boolean remove) {
    }
}
