// Stand-in for the host's NetFlow access point group cache: no NetFlow here; no-op.
package com.adventnet.netflow.utils;

public class AccessPointGroupConfig {
    private static final AccessPointGroupConfig INSTANCE = new AccessPointGroupConfig();

    public static AccessPointGroupConfig getInstance() {
        return INSTANCE;
    }

    public void initApGrpMem() {
    }
}
