// Stand-in for the host's user entity sync at a probe's fresh start: the host module is absent here; no-op.
package com.adventnet.me.opmanager.server.util;

public class SyncCentralUserEntities {
    private static final SyncCentralUserEntities INSTANCE = new SyncCentralUserEntities();

    public static SyncCentralUserEntities getInstance() {
        return INSTANCE;
    }
}
