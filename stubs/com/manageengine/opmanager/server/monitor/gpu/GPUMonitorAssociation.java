// Stand-in for the host's GPU monitoring: no GPU inventory here; no-op.
package com.manageengine.opmanager.server.monitor.gpu;

public class GPUMonitorAssociation {
    private static final GPUMonitorAssociation INSTANCE = new GPUMonitorAssociation();

    public static GPUMonitorAssociation getInstance() {
        return INSTANCE;
    }

    public void refreshGpuInventoryAsync(String moName) {
    }
}
