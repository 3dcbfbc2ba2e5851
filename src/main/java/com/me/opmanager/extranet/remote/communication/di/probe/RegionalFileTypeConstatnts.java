/*
 * Numeric notificationType codes carried in an archive's File.properties, used as keys by the
 * handler factory.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalFileTypeConstatnts {

    public static final int PROCESS_ML_MODELS_DEVICE_MIGRATION = 1;

    public static final int POLLER_UPGRADE_FILE = 2;
    
    public static final int GLOBAL_SEARCH_BULK_REINDEX = 3;

}
