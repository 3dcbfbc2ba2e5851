// Stand-in for the host's module listener service: the host module is absent here; no-op.
package com.adventnet.me.opmanager.server.util;

public class GetModuleListener {
    private static final GetModuleListener INSTANCE = new GetModuleListener();

    public static GetModuleListener getInstance() {
        return INSTANCE;
    }

    public void shutDown() {
    }
}
