// Stand-in for the host's flow-analyzer probe list on central: not present here; no-ops.
package com.adventnet.opmeenfa.service;

public class CentralProbeDetailsHandler {
    private static final CentralProbeDetailsHandler INSTANCE = new CentralProbeDetailsHandler();

    public static CentralProbeDetailsHandler getInstance() {
        return INSTANCE;
    }

    public void initProbeDetailsList() {
    }

    public void removeProbeDetails(long probeId) {
    }
}
