// Stand-in for the host's system settings cache: nothing to reload here; no-op.
package com.adventnet.me.opmanager.server.util;

public class SystemSettingsUtil
{
    private static final SystemSettingsUtil INSTANCE = new SystemSettingsUtil();

    public static SystemSettingsUtil getInstance()
    {
        return INSTANCE;
    }

    public void reloadInstanceData()
    {
    }
}
