// Stand-in for the host's log-archive loader: not present here; nothing is stored (false).
package com.manageengine.opmanager.lama.archive;

import java.util.Properties;

public class LaMaArchiver {
    private static final LaMaArchiver INSTANCE = new LaMaArchiver();

    public static LaMaArchiver getInstance() {
        return INSTANCE;
    }

    public boolean dumpDataInCentral(Properties fileProps, boolean persisted) {
        return false;
    }
}
