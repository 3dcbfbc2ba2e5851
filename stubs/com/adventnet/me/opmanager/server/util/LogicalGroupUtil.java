// Stand-in for the host's logical groups: no groups here; no-op.
package com.adventnet.me.opmanager.server.util;

import java.util.Map;

public class LogicalGroupUtil
{
    private static final LogicalGroupUtil INSTANCE = new LogicalGroupUtil();

    public static LogicalGroupUtil getInstance()
    {
        return INSTANCE;
    }

    public void handleGroupStatusAfterMoDeletion(String name, String category, String moID, Map interfaceMoNames)
    {
    }
}
