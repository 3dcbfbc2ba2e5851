// Stand-in for the host's upgrade migration: alarm-id remaps from a migrated probe are only logged here.
package com.manageengine.opmanager.upgrade;

import java.util.HashMap;
import java.util.logging.Logger;

public class PPMStartUpMigrationHandler {
    private static final PPMStartUpMigrationHandler INSTANCE = new PPMStartUpMigrationHandler();

    public static PPMStartUpMigrationHandler getInstance() {
        return INSTANCE;
    }

    public void updateAlarmIdInCentral(HashMap alertMap, Long probeID, Boolean migrationCompleted) {
        Logger.getLogger("opm.upgrade").info("alarm id remap from probe " + probeID + ": " + alertMap + " completed=" + migrationCompleted);
    }
}
