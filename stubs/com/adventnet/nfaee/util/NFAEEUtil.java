// Stand-in for the host's flow-analyzer enterprise utility: this server is neither a flow collector nor a flow reporting server.
package com.adventnet.nfaee.util;

public class NFAEEUtil {
    private static final NFAEEUtil INSTANCE = new NFAEEUtil();

    public static NFAEEUtil getInstance() {
        return INSTANCE;
    }

    public boolean isCollectorServer() {
        return false;
    }

    public boolean isReportingServer() {
        return false;
    }

    /** Pushes an event to the NFA central server; this is never a collector here (no-op). */
    public void pushToCS(String source, int severity, String entity, String category, String text, String alarmCode, String displayName,
        String eventType, long time, boolean flag) {
    }

    public void populateCentralInstallationKey(String key) {
    }
}
