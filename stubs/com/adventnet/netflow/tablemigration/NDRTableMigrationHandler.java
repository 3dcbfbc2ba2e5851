// Stand-in for the host's NetFlow NDR table migration: NetFlow is not installed here, so the probe migration statuses it is handed are not kept.
package com.adventnet.netflow.tablemigration;

public class NDRTableMigrationHandler {
    private static final NDRTableMigrationHandler INSTANCE = new NDRTableMigrationHandler();

    public static NDRTableMigrationHandler getInstance() {
        return INSTANCE;
    }

    public void addOrUpdateInNFACentralPropertiesTable(long probeId, Integer module, String name, String value) {
    }
}
