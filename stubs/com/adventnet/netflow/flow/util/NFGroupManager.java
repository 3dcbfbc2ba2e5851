// Stand-in for the host's NetFlow group cache: no NetFlow here; no-op.
package com.adventnet.netflow.flow.util;

public class NFGroupManager {
    private static final NFGroupManager INSTANCE = new NFGroupManager();

    public static NFGroupManager getSingletonInstance() {
        return INSTANCE;
    }

    public void reloadNFGroupManager() {
    }
}
