// Stand-in for the host's start-up migration status store: statuses received are kept in memory; deletes are no-ops.
package com.adventnet.me.itom.framework.startupmigration;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class StartUpMigrationStatusHandler {
    private static final StartUpMigrationStatusHandler INSTANCE = new StartUpMigrationStatusHandler();

    public static StartUpMigrationStatusHandler getInstance() {
        return INSTANCE;
    }

    public void deleteEntry(String region) {
    }

    /** Statuses received from probes, kept in memory so a check can read them. */
    public final List<Properties> received = new CopyOnWriteArrayList<>();

    public boolean updateStatusInDB(Properties status) {
        return status != null && received.add(status);
    }
}
