// Stand-in for the host's web-socket client to central: no web-socket link exists here (reported failed); messages are not kept.
package com.manageengine.server.websocket;

import java.util.Map;

public class NCProvider {
    private static final NCProvider INSTANCE = new NCProvider();

    public static NCProvider getInstance() {
        return INSTANCE;
    }

    public boolean isWSConnectionFailed() {
        return true;
    }

    public void sendMessage(Map message) {
    }
}
