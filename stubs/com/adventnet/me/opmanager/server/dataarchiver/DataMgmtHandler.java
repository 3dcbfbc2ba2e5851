// Stand-in for the host's data-retention settings: no cleanup or graph intervals are configured here (0); graph display properties kept in memory.
package com.adventnet.me.opmanager.server.dataarchiver;

public class DataMgmtHandler {
    private static final DataMgmtHandler INSTANCE = new DataMgmtHandler();

    public static DataMgmtHandler getInstance() {
        return INSTANCE;
    }

    public long getCleanupInterval(int type) {
        return 0;
    }

    private final java.util.HashMap<String, String> graphDisplay = new java.util.HashMap<>();

    public long getGraphDisplayInterval(int type) {
        return 0;
    }

    /** The live DEFAULT graph display properties (one set for every name here). */
    public java.util.HashMap<String, String> getGraphDisplayProperties(String name) {
        return graphDisplay;
    }

    public void updateGraphDisplayStats(java.util.Properties props) {
    }
}
