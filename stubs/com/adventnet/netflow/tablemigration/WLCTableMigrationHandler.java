// Stand-in for the host's NetFlow WLC table migration: NetFlow is not installed here, so the probe migration statuses it is handed are not kept.
package com.adventnet.netflow.tablemigration;

public class WLCTableMigrationHandler {
    private static final WLCTableMigrationHandler INSTANCE = new WLCTableMigrationHandler();

    public static WLCTableMigrationHandler getInstance() {
        return INSTANCE;
    }

    public void addOrUpdateInNFACentralPropertiesTable(long probeId, String name, String value) {
    }
}
