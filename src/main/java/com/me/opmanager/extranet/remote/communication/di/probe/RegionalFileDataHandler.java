/*
 * Queues zip archives found in the region files directory and processes them one at a time on a
 * background pool. Construction starts a dispatcher thread that first queues every file already in
 * the directory, then releases the requests that setRequest held back during that scan, and then
 * keeps taking entries from the processing queue and handing each to the worker pool. Each worker
 * checks that the named file lies inside the directory and is within the size limit, reads
 * File.properties from the archive, and passes the file on by its numeric notificationType. The
 * startup flag and both queues are shared between the dispatcher thread and callers of setRequest.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RegionalFileDataHandler {

    private static RegionalFileDataHandler dataHandler = null;
    private static final int BUFFER = 4096;
    /**
     * Lazily builds the single handler under the class lock, so only one dispatcher thread is
     * started per instance; shutDown clears this field, and the next call builds a fresh handler
     * with a new thread.
     */
    public static synchronized RegionalFileDataHandler getInstance() {
        if (dataHandler == null) {
            dataHandler = new RegionalFileDataHandler();
        }
        return dataHandler;
    }

    /**
     * With one worker, archives are processed strictly in queue order, never two at once.
     */
    private int workerCount = 1;
    ExecutorService executor = null;
    /**
     * Entries the dispatcher takes and runs; each holds at least a fileName property, the only key
     * processFiles reads.
     */
    BlockingQueue<Properties> processingQueue = new LinkedBlockingQueue<Properties>();
    /**
     * Parks requests that arrive while the startup scan runs, so they land behind the files
     * already on disk.
     */
    BlockingQueue<Properties> incomingQueue = new LinkedBlockingQueue<Properties>();
    public boolean processingStartupArchive = true;

    /**
     * Field initializers, including maxBufferSize, run before this body, so the size limit is set
     * before the thread starts; a non-numeric setting makes parseLong throw and construction
     * fails.
     */
    private RegionalFileDataHandler() {
        setFolderPermissions();
        new Thread(new ITOMEEFileProcessor()).start();
    }

    /**
     * On non-Windows hosts, grants the owner read and write on each existing directory in the
     * chain state, files, noc and region; missing directories are skipped, not created. Any
     * exception, such as a missing os.name, is logged and gives false.
     */
    private boolean setFolderPermissions() {
        try {
            if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
                File f = new File(PureUtils.rootDir + File.separator + "state");
                if (f.exists()) {
                    f.setReadable(true, true);
                    f.setWritable(true, true);
                }
                f = new File(PureUtils.rootDir + File.separator + "state" + File.separator + "files");
                if (f.exists()) {
                    f.setReadable(true, true);
                    f.setWritable(true, true);
                }
                f = new File(PureUtils.rootDir + File.separator + "state" + File.separator + "files" + File.separator + "noc");
                if (f.exists()) {
                    f.setReadable(true, true);
                    f.setWritable(true, true);
                }
                f = new File(PureUtils.rootDir + File.separator + "state" + File.separator + "files" + File.separator + "region");
                if (f.exists()) {
                    f.setReadable(true, true);
                    f.setWritable(true, true);
                }
            }
            return true;
        } catch (Exception e) {
            OpManagerLogger.EE_ARCHIVELOG.fail("Error occurred while setting permission .. ", e);
        }
        return false;
    }

    private void doStartupProcessing() {
        String zipDir = FileHandler.getFilePath("files" + File.separator + "region");
        // SMB paths get a trailing slash so the handler treats the path as a directory.
        if (zipDir.startsWith("smb")) {
            zipDir = zipDir + "/";
        }
        FileHandler dataDir = new FileHandler(zipDir);
        // A failed mkdirs is only printed; the listing below then yields null or nothing.
        if (!dataDir.exists()) {
            try {
                dataDir.mkdirs();			//create the missing /region/ directory
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Object[] files = dataDir.listFiles();
        // Even with nothing to scan, the flag must be cleared, or setRequest would park requests
        // in incomingQueue for good.
        if (files == null) {
            OpManagerLogger.EE_ARCHIVELOG.log("No archive files present for startup archiving", 3);
            setProcessingQueueVariable();
            return;
        }
        OpManagerLogger.EE_ARCHIVELOG.log("Going to process existing archive files ..", 3);
        try {
            for (Object archiveFile : files) {
                FileHandler zipFile = new FileHandler(archiveFile.toString());
                // Subdirectories are skipped; only the bare file name is queued, and processFiles
                // rebuilds the full path from it.
                if (zipFile.isFile()) {
                    String zipFileName = zipFile.getAbsolutePath().replace("\\", "/");
                    Properties archiveProp = new Properties();
                    archiveProp.setProperty("fileName", zipFile.getName());
                    processingQueue.put(archiveProp);
                    OpManagerLogger.EE_ARCHIVELOG.log("StartUp: Processing existing file " + zipFileName, 3);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the loop even when an exception cut the scan short, so held requests are
        // still released.
        setProcessingQueueVariable();
    }

    /**
     * Clears the startup flag and moves the requests held back during the scan into the processing
     * queue, behind the files already on disk. It holds the same lock as setRequest, so no request
     * can be parked after the move or overtake older held requests.
     */
    private synchronized void setProcessingQueueVariable() {
        processingStartupArchive = false;
        if (incomingQueue.size() > 0) {
            processingQueue.addAll(incomingQueue);
        }
    }

    /**
     * Synchronized with setProcessingQueueVariable, so the flag check and the add happen together
     * and cannot race the move.
     */
    public synchronized void setRequest(Properties zipFileMeta) {
        if (processingStartupArchive) {
            incomingQueue.add(zipFileMeta);
        } else {
            processingQueue.add(zipFileMeta);
        }
    }

    class ITOMEEFileProcessor implements Runnable {

        @Override
        public void run() {
            doStartupProcessing();
            try {
                // The pool is created only after the startup scan, so shutDown finds it null until
                // then.
                executor = Executors.newFixedThreadPool(workerCount);
                while (true) {
                    Properties fileProps = processingQueue.take();
                    // Once the executor is shut down, execute throws RejectedExecutionException,
                    // which lands in the catch below and ends this loop.
                    executor.execute(new ProcessFileData(fileProps));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class ProcessFileData implements Runnable {

        final Properties fileProps;

        ProcessFileData(Properties fileProps) {
            this.fileProps = fileProps;
        }

        @Override
        public void run() {
            processFiles(fileProps);
        }
    }

    /**
     * Every failure is logged and the file is skipped; nothing is thrown back to the worker
     * thread.
     */
    private void processFiles(Properties fileProp) {
        try {
            // The filename which has to come
            String fileName = fileProp.getProperty("fileName");
            OpManagerLogger.EE_ARCHIVELOG.log("Received file for processing : " + fileName, 3);
            String zipDir = FileHandler.getFilePath("files" + File.separator + "region");
            FileHandler zipHandler = new FileHandler(zipDir);
            String zipFileName = zipDir + File.separator + fileName;
            FileHandler zipFileHandler = new FileHandler(zipFileName);
            String canonicalZipDirPath = zipHandler.getCanonicalPath();
            String canonicalZipFileNameFilePath = zipFileHandler.getCanonicalPath();
            // Canonical paths resolve any ".." in the name; for example, "../x.zip" resolves
            // outside the region directory and is rejected. The added separator also rejects a
            // name that resolves to the directory itself.
            if (!canonicalZipFileNameFilePath.startsWith(canonicalZipDirPath + File.separator)) {
                OpManagerLogger.EE_ARCHIVELOG.log(
                        "Entry " + zipFileName + " is outside of the target directory !! ", 3);
                return;
            }
            long fileSize = ((File) zipFileHandler.getFile()).length();
            // The limit is TRANSFER_FILE_MAX_SIZE in megabytes; a setting of 50 gives 50 × 1024 ×
            // 1024 = 52,428,800 bytes.
            if (fileSize > this.maxBufferSize) {
                OpManagerLogger.EE_ARCHIVELOG.fail(
                        "ARCHIVE FAILED : File Size is too big to process. File Name : " + zipFileHandler.getName() + "File Size : " + fileSize, null);
                boolean isDeleted = zipFileHandler.delete();
                // If the immediate delete fails, the file is marked for removal when the JVM
                // exits.
                if (!isDeleted) {
                    ((File) zipFileHandler.getFile()).deleteOnExit();
                }
                return;
            }
            // An archive without a File.properties entry yields null and is skipped.
            Properties fileProps = extractPropertiesFile(zipFileHandler, "File.properties");
            if(fileProps == null) {
                OpManagerLogger.EE_ARCHIVELOG.fail("Property does not exist in file " + fileName+" skipping the same",null);
                return;
            }
            OpManagerLogger.EE_ARCHIVELOG.log("File Properties : " + fileProps, 3);
            String notificationTypeStr = fileProps.getProperty("notificationType");
            int notificationType = -1;
            try {
                // A missing or non-numeric notificationType throws here and skips the file;
                // exceptions from the downstream processor fall to the outer catch instead.
                notificationType = Integer.parseInt(notificationTypeStr);
                RegionalFileDataProcessor.getInstance().processFiles(notificationType, zipFileHandler, fileProps);
            } catch (NumberFormatException e) {
                OpManagerLogger.EE_ARCHIVELOG.fail("wrong notificationtype in " + fileName+" skipping the same", e);
                return;
            }

        } catch (Exception e) {
            OpManagerLogger.EE_ARCHIVELOG.fail("Issue with files", e);
        }
    }

    

    /**
     * Scans the entries in order and loads the first one whose name matches exactly;
     * try-with-resources closes the stream on both the return and the throw paths.
     */
    private Properties extractPropertiesFile(FileHandler zipFileHandler, String fileName) throws Exception {
        Properties properties = new Properties();
        try (ZipInputStream zin = new ZipInputStream(zipFileHandler.getInputStream())) {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                if (!fileName.equals(ze.getName())) {
                    continue;
                }
                // Properties.load reads the ZipInputStream only up to the end of the current
                // entry.
                properties.load(zin);
                return properties;
            }
    }
        // Reached when no entry name matched.
        return null;
    }

    private long maxBufferSize = Long.parseLong(EESettingsHandler.getInstance().getPropertyVal("TRANSFER_FILE_MAX_SIZE")) * 1024 * 1024;

    public void shutDown() {
        dataHandler = null;
        //Shutting down the executor will help the thread to come out of blocking call on its internal queue.
        if (executor != null) {
            // After shutdown, already-queued tasks still finish, but no new ones are accepted.
            executor.shutdown();
        }
    }
}
