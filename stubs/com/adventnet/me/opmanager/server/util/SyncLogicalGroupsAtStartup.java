// Stand-in for the host's logical group sync at a probe's fresh start: the host module is absent here; no-op.
package com.adventnet.me.opmanager.server.util;

public class SyncLogicalGroupsAtStartup {
    private static final SyncLogicalGroupsAtStartup INSTANCE = new SyncLogicalGroupsAtStartup();

    public static SyncLogicalGroupsAtStartup getInstance() {
        return INSTANCE;
    }
}
