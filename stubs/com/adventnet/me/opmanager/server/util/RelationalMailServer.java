// Stand-in for the host's mail-server settings cache: nothing to reload.
package com.adventnet.me.opmanager.server.util;

public class RelationalMailServer
{
    private static final RelationalMailServer INSTANCE = new RelationalMailServer();

    public static RelationalMailServer getInstance()
    {
        return INSTANCE;
    }

    public void postMailServerConfig(Object config)
    {
    }
}
