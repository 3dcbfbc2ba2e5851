// Stand-in for the host's remote-collector store: none is kept here; no-op.
package com.me.itom.remotecollector.server.fw;

public class RCDBUtil {
    private static final RCDBUtil INSTANCE = new RCDBUtil();

    public static RCDBUtil getInstance() {
        return INSTANCE;
    }

    public void refreshPollerCache() {
    }

    public void deleteProbe(String region) {
    }
}
