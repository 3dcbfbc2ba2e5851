// Stand-in for the host's remote-collector deployment: no remote collectors exist here.
package com.me.itom.remotecollector.server.deploy;

public class RCDeploymentManager {
    private static final RCDeploymentManager INSTANCE = new RCDeploymentManager();

    public static RCDeploymentManager getInstance() {
        return INSTANCE;
    }

    public static void addToFileIntegrityWhiteList(String fileName) {
    }

    public void checkAndSendDeployerPackToRemoteCollectors() {
    }
}
