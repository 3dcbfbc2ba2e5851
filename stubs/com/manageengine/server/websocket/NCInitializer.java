// Stand-in for the host's notification-centre initializer: the host module is absent here; no-op.
package com.manageengine.server.websocket;

public class NCInitializer {
    private static final NCInitializer INSTANCE = new NCInitializer();

    public static NCInitializer getInstance() {
        return INSTANCE;
    }
}
