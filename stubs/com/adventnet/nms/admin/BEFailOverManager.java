// Stand-in for the host's back-end failover manager: a single server here, which is the primary.
package com.adventnet.nms.admin;

public class BEFailOverManager {
    private static final BEFailOverManager INSTANCE = new BEFailOverManager();

    public static BEFailOverManager getInstance() {
        return INSTANCE;
    }

    public boolean isOpmFos() {
        return false;
    }

    public boolean isPrimaryRole() {
        return true;
    }
}
