// Stand-in for the host's switch-stack module: switch stacks are not monitored here; re-sync is a no-op.
package com.adventnet.me.opmanager.switchstack;

public class SwitchStackUtil {
    private static final SwitchStackUtil INSTANCE = new SwitchStackUtil();

    public static SwitchStackUtil getInstance() {
        return INSTANCE;
    }

    public static String getStackMOName(String parentKey, String switchInstance) {
        return parentKey + "_" + switchInstance;
    }

    public void reSyncStackSwitchObject(String moName, Boolean isDelete) {
    }
}
