// Stand-in for the host's multi-node failover notifier: no multi-node setup here; no-op.
package com.manageengine.opmanager.server.util;

import java.util.Properties;

public class OpManagerFailoverUtil {
    private static final OpManagerFailoverUtil INSTANCE = new OpManagerFailoverUtil();

    public static OpManagerFailoverUtil getInstance() {
        return INSTANCE;
    }

    public void sendMultiNodeServerDetailsToProbes(Properties details) {
    }

    /** No multi-node failover roles here. */
    public static void initializeServerRoleClasses() {
    }
}
