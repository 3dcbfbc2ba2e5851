// Stand-in for the host's NetFlow WLC table migration: NetFlow is not installed here; it records the probe migration statuses it is handed.
package com.adventnet.netflow.tablemigration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WLCTableMigrationHandler
{
    private static final WLCTableMigrationHandler INSTANCE = new WLCTableMigrationHandler();

    public static WLCTableMigrationHandler getInstance()
    {
        return INSTANCE;
    }

    /** The calls received, each as the method name followed by its arguments. */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    public void addOrUpdateInNFACentralPropertiesTable(long probeId, String name, String value)
    {
        CALLS.add(new Object[] { "addOrUpdateInNFACentralPropertiesTable", probeId, name, value });
    }
}
