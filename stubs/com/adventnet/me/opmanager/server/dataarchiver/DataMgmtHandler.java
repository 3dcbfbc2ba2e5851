// Stand-in for the host's data-retention settings: no cleanup intervals are configured here (0).
package com.adventnet.me.opmanager.server.dataarchiver;

public class DataMgmtHandler
{
    private static final DataMgmtHandler INSTANCE = new DataMgmtHandler();

    public static DataMgmtHandler getInstance()
    {
        return INSTANCE;
    }

    public long getCleanupInterval(int type)
    {
        return 0;
    }
}
