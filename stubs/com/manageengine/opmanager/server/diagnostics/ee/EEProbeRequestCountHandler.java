// Stand-in for the host's probe request counters: counts are dropped here.
package com.manageengine.opmanager.server.diagnostics.ee;

public class EEProbeRequestCountHandler {
    private static final EEProbeRequestCountHandler INSTANCE = new EEProbeRequestCountHandler();

    public static EEProbeRequestCountHandler getInstance() {
        return INSTANCE;
    }

    public void incrementCount(String regionID, int size) {
    }

    public void shutdown() {
    }
}
