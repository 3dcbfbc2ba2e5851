// Stand-in for the host's MSP device scheduler: the host module is absent here; no-op.
package com.adventnet.me.opmanager.server.scheduler;

public class MSPDeviceScheduler {
    private static final MSPDeviceScheduler INSTANCE = new MSPDeviceScheduler();

    public static MSPDeviceScheduler getInstance() {
        return INSTANCE;
    }
}
