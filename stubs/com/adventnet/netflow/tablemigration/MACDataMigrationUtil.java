// Stand-in for the host's NetFlow MAC table migration: NetFlow is not installed here; it records the probe migration statuses it is handed.
package com.adventnet.netflow.tablemigration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MACDataMigrationUtil {
    private static final MACDataMigrationUtil INSTANCE = new MACDataMigrationUtil();

    public static MACDataMigrationUtil getInstance() {
        return INSTANCE;
    }

    /** The calls received, each as the method name followed by its arguments. */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    public void addOrUpdateInNFACentralPropertiesTable(long probeId, String name, String value) {
        CALLS.add(new Object[] { "addOrUpdateInNFACentralPropertiesTable", probeId, name, value });
    }
}
