// Stand-in for the host's NetFlow alert profiles: no NetFlow here; no-op.
package com.adventnet.netflow.flow.util;

public class AlertGroupManager {
    private static final AlertGroupManager INSTANCE = new AlertGroupManager();

    public static AlertGroupManager getSingletonInstance() {
        return INSTANCE;
    }

    public static void reloadAlertConfig() {
    }

    public void loadAllWlcAlertProfiles(Long apMacId, long type) {
    }
}
