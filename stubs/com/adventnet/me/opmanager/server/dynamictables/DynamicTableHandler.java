// Stand-in for the host's dynamic table handler: no rotation here, the current table of a lookup name is its one partition <name>_1 where that exists, else the table of that name.
package com.adventnet.me.opmanager.server.dynamictables;

public class DynamicTableHandler {
    private static final DynamicTableHandler INSTANCE = new DynamicTableHandler();

    public static DynamicTableHandler getInstance() {
        return INSTANCE;
    }

    /** The current table is the partition "<name>_1" where that table exists (rows archived out of the lookup table land there), else the lookup table. */
    public void register(TableParams params) {
        String partition = params.lookUpTableName + "_1";
        try {
            params.currentTable = com.adventnet.nms.store.HostStore.columns(partition).isEmpty() ? params.lookUpTableName : partition;
        } catch (java.sql.SQLException e) {
            params.currentTable = params.lookUpTableName;
        }
    }
}
