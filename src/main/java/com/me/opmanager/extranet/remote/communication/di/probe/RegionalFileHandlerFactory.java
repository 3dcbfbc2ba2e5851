/*
 * Creates file processors by reflection from a fixed table of notification codes and class names.
 * Each lookup loads the class and calls its no-argument constructor, giving a new instance per
 * call. Any failure is logged and null is returned, so callers only need a null check.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegionalFileHandlerFactory {

    private static final Logger LOGGER = Logger.getLogger(RegionalFileHandlerFactory.class.getName());

    private static final Map<Integer, String> HANDLER_MAP = new HashMap<>();
    static {
        HANDLER_MAP.put(RegionalFileTypeConstatnts.PROCESS_ML_MODELS_DEVICE_MIGRATION,
                "com.me.opmanager.itomee.fw.sync.devicemigration.MLModelsFilesMigrationHandler");
        HANDLER_MAP.put(RegionalFileTypeConstatnts.POLLER_UPGRADE_FILE,
                "com.me.opmanager.extranet.remote.communication.fw.probe.RegionalRCDeployerFileManager");
    }

    /**
     * Codes with no table entry, such as GLOBAL_SEARCH_BULK_REINDEX (3), return null without
     * logging.
     */
    public static FileProcessor getHandlerInstance(int code) {
        String className = HANDLER_MAP.get(code);
        if (className == null) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className);
            Object instance = clazz.getDeclaredConstructor().newInstance();
            // A loaded class that is not a FileProcessor is rejected through the same catch, so it
            // is logged and null is returned.
            if (!(instance instanceof FileProcessor)) {
                throw new IllegalStateException("Class " + className + " does not implement UpgradeHandler");
            }
            return (FileProcessor) instance;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to create handler " + className + " for code " + code, e);
            return null;
        }
    }

}
