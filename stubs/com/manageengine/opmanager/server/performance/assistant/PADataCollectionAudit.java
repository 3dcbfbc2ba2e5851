// Stand-in for the host's performance-assistant audit: none is kept here; no-op.
package com.manageengine.opmanager.server.performance.assistant;

public class PADataCollectionAudit {
    private static final PADataCollectionAudit INSTANCE = new PADataCollectionAudit();

    public static PADataCollectionAudit getInstance() {
        return INSTANCE;
    }

    public void clearFailuresOnProbeDeletion(long probeId) {
    }
}
