// Stand-in for the host's dynamic table handler: no rotation here, the current table of a lookup name is the table of that name.
package com.adventnet.me.opmanager.server.dynamictables;

public class DynamicTableHandler
{
    private static final DynamicTableHandler INSTANCE = new DynamicTableHandler();

    public static DynamicTableHandler getInstance()
    {
        return INSTANCE;
    }

    public void register(TableParams params)
    {
        params.currentTable = params.lookUpTableName;
    }
}
