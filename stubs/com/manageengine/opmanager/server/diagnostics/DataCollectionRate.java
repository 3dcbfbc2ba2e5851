// Stand-in for the host's data-collection-rate diagnostics: nothing is collected here; no-op.
package com.manageengine.opmanager.server.diagnostics;

public class DataCollectionRate {
    private static final DataCollectionRate INSTANCE = new DataCollectionRate();

    public static DataCollectionRate getInstance() {
        return INSTANCE;
    }

    public void shutDown() {
    }
}
