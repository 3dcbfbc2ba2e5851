// Stand-in for the host's alarm-suppression store: none is kept here; no-op.
package com.manageengine.opmanager.fault.alarmsuppression;

import com.adventnet.me.opmanager.server.sm.ProblemHandler;

public class SuppressAlarmDBUtil {
    private static final SuppressAlarmDBUtil INSTANCE = new SuppressAlarmDBUtil();

    public static SuppressAlarmDBUtil getInstance() {
        return INSTANCE;
    }

    public void notifyDeleteProbe(long probeId) {
    }

    /** The interface's parent node, as the host's problem handler finds it. */
    public String getParentNodeForInterface(String interfaceName) {
        return ProblemHandler.getInstance().getParentNodeForInterface(interfaceName);
    }
}
