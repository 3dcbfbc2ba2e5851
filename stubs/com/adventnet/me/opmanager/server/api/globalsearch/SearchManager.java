// Stand-in for the host's global search index: no index here; no-ops.
package com.adventnet.me.opmanager.server.api.globalsearch;

public class SearchManager {
    private static final SearchManager INSTANCE = new SearchManager();

    public static SearchManager getInstance() {
        return INSTANCE;
    }

    public void reindexModule(String module, boolean bulk) {
    }

    public void removeProbeFromBulkModules(long probeId) {
    }

    public void reindexNonBulkModules() {
    }
}
