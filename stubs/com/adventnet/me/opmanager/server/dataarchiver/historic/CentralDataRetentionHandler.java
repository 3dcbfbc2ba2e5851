// Stand-in for the host's central data-retention module: not present here; files are not processed.
package com.adventnet.me.opmanager.server.dataarchiver.historic;

public class CentralDataRetentionHandler {
    private static final CentralDataRetentionHandler INSTANCE = new CentralDataRetentionHandler();

    public static CentralDataRetentionHandler getInstance() {
        return INSTANCE;
    }

    public void processDataRetentionFileReceivedFromProbe(String file, String probe, String lookupTable, String start, String end, String archiveType, String path) {
    }

    public void processArchiveDataOnCentral(String file, String lookupTable, String probe, String start, String end, boolean persisted) {
    }
}
