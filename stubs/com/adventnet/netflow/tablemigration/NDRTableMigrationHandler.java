// Stand-in for the host's NetFlow NDR table migration: NetFlow is not installed here; it records the probe migration statuses it is handed.
package com.adventnet.netflow.tablemigration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NDRTableMigrationHandler
{
    private static final NDRTableMigrationHandler INSTANCE = new NDRTableMigrationHandler();

    public static NDRTableMigrationHandler getInstance()
    {
        return INSTANCE;
    }

    /** The calls received, each as the method name followed by its arguments. */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    public void addOrUpdateInNFACentralPropertiesTable(long probeId, Integer module, String name, String value)
    {
        CALLS.add(new Object[] { "addOrUpdateInNFACentralPropertiesTable", probeId, module, name, value });
    }
}
