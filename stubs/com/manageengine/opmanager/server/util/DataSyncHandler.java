// Stand-in for the host's device data sync to central: not present here; no-op.
package com.manageengine.opmanager.server.util;

import java.util.List;

public class DataSyncHandler
{
    private static final DataSyncHandler INSTANCE = new DataSyncHandler();

    public static DataSyncHandler getInstance()
    {
        return INSTANCE;
    }

    public void syncInterface(List interfaces)
    {
    }
}
