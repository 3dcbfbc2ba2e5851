/*
 * Maps a notification type to a file processor and hands it the archive and its properties. Each
 * call gets a fresh processor from RegionalFileHandlerFactory; an unknown type is only logged.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.fw.sync.devicemigration.MLModelsFilesMigrationHandler;

import java.util.HashMap;
import java.util.Properties;

/**
 * Hands files received from the probe to the processor
 * registered for their notification type.
 */
public class RegionalFileDataProcessor {

    private HashMap<Integer, FileProcessor> processorMap = new HashMap<>();

    private static RegionalFileDataProcessor dataHandler = null;

    /**
     * If the constructor throws, no instance is stored, so the next call tries again.
     */
    public static synchronized RegionalFileDataProcessor getInstance() throws Exception {
        if (dataHandler == null) {
            dataHandler = new RegionalFileDataProcessor();
        }
        return dataHandler;
    }

    private RegionalFileDataProcessor() throws Exception {
        // The handler's construction can throw, which is why construction and getInstance declare
        // Exception.
        processorMap.put(1, new MLModelsFilesMigrationHandler());
    }

    public void processFiles(int notificationType, FileHandler zipFileHandler, Properties fileProps) throws Exception {
        FileProcessor fileProcessor = RegionalFileHandlerFactory.getHandlerInstance(notificationType);
        // The factory returns null both for unmapped codes and for handlers it could not create.
        if(fileProcessor != null){
             fileProcessor.processFiles(zipFileHandler, fileProps);
        }else{
            OpManagerLogger.EE_ARCHIVELOG.log("Wrong Notification Type for RegionalFileDataProcessor" + notificationType, 3);
        }
    }

}
