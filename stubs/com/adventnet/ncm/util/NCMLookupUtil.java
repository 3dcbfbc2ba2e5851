// Stand-in for the host's NCM lookup: the shared persistence on this server's database.
package com.adventnet.ncm.util;

import com.adventnet.persistence.Persistence;

public class NCMLookupUtil {
    private static final NCMLookupUtil INSTANCE = new NCMLookupUtil();

    public static NCMLookupUtil getInstance() {
        return INSTANCE;
    }

    public Persistence getPersistence() {
        return new Persistence();
    }
}
