// Stand-in for the host's start-up migration status store: nothing is tracked here; deletes are no-ops.
package com.adventnet.me.itom.framework.startupmigration;

public class StartUpMigrationStatusHandler
{
    private static final StartUpMigrationStatusHandler INSTANCE = new StartUpMigrationStatusHandler();

    public static StartUpMigrationStatusHandler getInstance()
    {
        return INSTANCE;
    }

    public void deleteEntry(String region)
    {
    }
}
