// Stand-in for the host's service state: the host launcher starts the service before the probe's link runs.
package com.manageengine.opmanager;

public class OpManagerService {
    public static boolean isServerStartedCompletely() {
        return true;
    }
}
