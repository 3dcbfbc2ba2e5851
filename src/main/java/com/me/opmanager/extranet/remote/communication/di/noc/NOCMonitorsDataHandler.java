/*
 * Receives zip files that probes (regional servers) upload, queues them, and loads their contents
 * into the central database on a fixed pool of worker threads. getInstance builds a single
 * instance, which registers under module id 20 and starts one dispatcher thread. That thread first
 * re-queues zip files left under archivedata/zip/<regionID>, then blocks on processingQueue and
 * hands each request's Properties to a DumpArchiveData task. While the startup scan runs,
 * setRequest parks new requests in incomingQueue, and setProcessingQueueVariable copies them over
 * afterwards. Each task sends "NOC_" files to processFiles and all other files to dumpData, which
 * unzips one entry and loads it.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.globalsearch.SearchManager;
import com.adventnet.me.opmanager.server.dataarchiver.historic.CentralDataRetentionHandler;
import com.adventnet.me.opmanager.server.dataarchiver.historic.DumpHistoricData;
import com.adventnet.me.opmanager.server.discovery.IpAddressDiscoveryUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDDBUtil;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.meraki.discovery.MerakiDiscoveryDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.lama.LamaLogger;
import com.manageengine.opmanager.lama.archive.LaMaArchiver;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.ProbeRequestFilesUtil;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.central.ProbeRequestFilesHandler;
import com.me.opmanager.extranet.remote.communication.di.probe.FileProcessor;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.discovery.intf.IntfAndNeighbourDiscoveryHandler;
import com.me.opmanager.server.util.DBDumpUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Handles archive data zip file received from OpManagers 
 * Uses thread pool to process archive data files
 */
public class NOCMonitorsDataHandler implements ModuleListener
{
    /**
     * Single shared instance; shutDown sets it back to null, so the next getInstance call builds
     * and initializes a fresh one.
     */
    private static NOCMonitorsDataHandler dataHandler=null;
    /**
     * One id is used for registerForNotification, deRegister and getModuleID, so all three stay
     * consistent.
     */
    private static final int MODULEID = 20;

    /**
     * Chunk size in bytes for each read while unzipping, and the size of the output stream's
     * buffer.
     */
    private static final int BUFFER = 4096;
    /**
     * Synchronized so concurrent first calls build only one instance. initialize runs after the
     * assignment because it passes the static dataHandler to registerForNotification, which would
     * otherwise receive null.
     */
    public static synchronized NOCMonitorsDataHandler getInstance()
    {
        if(dataHandler==null)
        {
            dataHandler=new NOCMonitorsDataHandler();
            dataHandler.initialize();
        }
        return dataHandler;
    }

    /**
     * Assigned in doStartupArchiving; it is cast to SPPRegionalCommBE there to ask whether the
     * server is shutting down.
     */
    private SPPRegionalCommAPI commApi=null;
    /**
     * Worker pool size: the default is 10, and the constructor raises it for large probe counts.
     */
    private int workerCount=10;
    /**
     * Created by the dispatcher thread only after startup archiving finishes, so it is null until
     * then; shutDown checks for that.
     */
    ExecutorService executor=null;                     
    /**
     * Unbounded queue that feeds the dispatcher. put and add never block, and take blocks the
     * dispatcher while the queue is empty.
     */
    BlockingQueue<Properties> processingQueue=new LinkedBlockingQueue<>();
    /**
     * Holds requests that arrive while processingStartupArchive is true, so that startup files are
     * queued ahead of them.
     */
    BlockingQueue<Properties> incomingQueue=new LinkedBlockingQueue<>();
    /**
     * Starts true so that early requests go to incomingQueue. It becomes false on every exit from
     * doStartupArchiving, and also when bulk file dump is unsupported.
     */
    public boolean processingStartupArchive = true;

    private NOCMonitorsDataHandler()
    {
        int probeCount = RegionalServerHandler.getInstance().getRegionalServerCount();
        // probeCount/20 is integer division, so Math.round gets a whole number. For example, 250
        // probes gives 12 threads, which replaces the default of 10, while 150 probes gives 7 and
        // keeps the default.
        int dyThreadCount = Math.round(probeCount/20);
        if(dyThreadCount > workerCount){
            workerCount = dyThreadCount;
        }
        // The boolean result is ignored, so a permission failure is only logged.
        setFolderPermissions();
        
    }
    /**
     * On systems whose os.name does not contain "windows", this sets owner read and write
     * permission on state, state/archivedata and state/archivedata/zip, skipping any that do not
     * exist. It returns false only when an exception is thrown; the results of setReadable and
     * setWritable are not checked.
     */
    private boolean setFolderPermissions(){
        try{
            if(!(System.getProperty("os.name").toLowerCase().contains("windows")))
            {
                File f=new File(PureUtils.rootDir+File.separator+"state");
                if(f.exists())
                {
                    f.setReadable(true,true);
                    f.setWritable(true,true);
                }
                File f1=new File(PureUtils.rootDir+File.separator+"state" + File.separator + "archivedata");
                if(f1.exists())
                {
                    f1.setReadable(true,true);
                    f1.setWritable(true,true);
                }
                File f2=new File(PureUtils.rootDir+File.separator+"state" + File.separator + "archivedata" + File.separator + "zip");
                if(f2.exists())
                {
                    f2.setReadable(true,true);
                    f2.setWritable(true,true);
                }
            }
        } catch(Exception e){
            OpManagerLogger.EE_ARCHIVELOG.fail("Error occurred while setting permission .. ",e);
            return false;
        }
        return true;
    }
    /**
     * If registration fails, the error is logged and the dispatcher thread is still started, so
     * files already on disk are still processed.
     */
    private void initialize(){
        try{
            SPPNOCHandler.getInstance().registerForNotification(MODULEID,dataHandler);
        }
        catch(Exception exp){
            OpManagerLogger.EE_ARCHIVELOG.fail("Error while registering for monitor events : ",exp);
        }
        
        // Initiate processing unzip files from the queue
        new Thread(new OpmeeArchiveProcessor()).start();//No I18N
    }
   
    /**
     * Dispatcher loop, started once for each instance. It scans startup files, creates the pool,
     * and then forwards queued requests to workers one at a time.
     */
    class OpmeeArchiveProcessor implements Runnable {
        public void run() {
            // When bulk file dump is unsupported, the flag is cleared so that new requests go to
            // processingQueue, but no executor is created and nothing is taken from the queue; the
            // log asks for a restart.
            if(!NmsUtil.checkFileDumpSupported()){
                processingStartupArchive = false;
                OpManagerLogger.EE_ARCHIVELOG.log("NOCMonitorsDataHandler :: DumpArchiveData :: BCP is not working. Restart the product to continue the file processing. :: ", 3);
                return;
            }
            // Startup archiving only puts requests on the queue; they are dispatched by the loop
            // below once the pool exists.
            doStartupArchiving();
            try {
                executor=Executors.newFixedThreadPool(workerCount);
                while(true){
                    // The loop ends only through an exception, such as an interrupt during take or
                    // a rejected execute after shutDown; the stack trace is printed and the thread
                    // ends.
                    Properties f=processingQueue.take();                //Note: Blocks, if queue is empty
                    // Tasks run in parallel up to workerCount, so several files, including files
                    // from the same probe, can be processed at the same time.
                    executor.execute(new DumpArchiveData(f));        //Submit the zip file for processing
                }
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
    }
    
    /**
     * Walks archivedata/zip/<regionID>/ directories left from before startup and queues each zip
     * file in them. The flag is always released at the end, even when nothing is found.
     */
    private void doStartupArchiving(){
        commApi=SPPRegionalCommBE.getInstance();

        //Process the zip files of OpManagers outstanding during Central start, if any
        String zipDir = FileHandler.getFilePath("archivedata" + File.separator + "zip");//HandledDirRead
        FileHandler dataDir = new FileHandler(zipDir);

        // create the zip dir if it does not exist
        if( !dataDir.exists() ) {
            try {
                dataDir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // listFiles returns Object[]. A null result means nothing can be listed, so the flag is
        // released immediately.
        Object probeDirs[] = dataDir.listFiles();
        if( probeDirs == null) {
            OpManagerLogger.EE_ARCHIVELOG.log("No archive files present for startup archiving",3);
            setProcessingQueueVariable();
            return;
        }

        OpManagerLogger.EE_ARCHIVELOG.log("Going to process existing archive files ..",3);

        try{
            for(Object f:probeDirs){
                if( f instanceof File && ((File)f).isDirectory() ){//No I18N
                    // Once shutdown has started, the remaining directories are skipped, but
                    // setProcessingQueueVariable is still reached after the loop.
                    if(((SPPRegionalCommBE)commApi).shutDownCalled()){
                        //skip if Central is getting shutdown
                        continue;
                    }

                    FileHandler probeZipDir = null;                
                    // The directory name becomes the regionID. dumpData validates it before using
                    // it in any path.
                    String regionID = ((File)f).getName();
                    probeZipDir = new FileHandler(zipDir + File.separator + regionID);
                    try {
                        // If one directory cannot be listed, the resulting exception is caught by
                        // the inner handler and the scan moves on to the next directory.
                        Object zipFiles[] = probeZipDir.listFiles();
                        for (Object archiveFile : zipFiles) {
                            FileHandler zipFile = new FileHandler(archiveFile.toString());
                            if (zipFile.isFile()) {
                                // Backslashes become forward slashes, so the path has one form on
                                // every platform.
                                String zipFileName = zipFile.getAbsolutePath().replace("\\","/");
                                Properties archiveProp = new Properties();
                                // Workers read these three keys: fileName for routing, zipFileName
                                // for the path, and regionID for the probe.
                                archiveProp.setProperty("fileName",zipFile.getName());
                                archiveProp.setProperty("zipFileName",zipFileName);
                                archiveProp.setProperty("regionID", regionID);

                                // OnDemandFiles_ zips found at startup are passed to
                                // ProbeRequestFilesUtil for deletion instead of being queued.
                                if(zipFile.getName().startsWith("OnDemandFiles_")){
                                    ProbeRequestFilesUtil.getInstance().deleteProbeRequestFilesInStartup(zipFile);
                                }
                                else{
                                    processingQueue.put(archiveProp);
                                    OpManagerLogger.EE_ARCHIVELOG.log("StartUp: Processing existing archive file " + zipFileName, 3);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }   
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached even when the outer loop throws, because that exception is caught above.
        setProcessingQueueVariable();
    } 
    
    /**
     * Clears the flag before copying, so requests that arrive after this point go straight to
     * processingQueue. incomingQueue itself is not cleared here.
     */
    private void setProcessingQueueVariable()
    {
    	processingStartupArchive = false;
        if(incomingQueue.size() > 0){
            processingQueue.addAll(incomingQueue);                
        } 
    }
    
    public int getModuleID(){
        return MODULEID;
    }

    //Queues the zip file for processing; does not block.
    public void setRequest(Properties zipFileMeta){
        // Chooses the queue from the startup flag. Both queues are unbounded, so add returns at
        // once.
        if( processingStartupArchive ) {
            incomingQueue.add(zipFileMeta);
        }
        else {
            processingQueue.add(zipFileMeta);
        }
    }
    
    /**
     * This overload only sends an acknowledgement through EEFrameworkUtil and queues nothing.
     */
    @Override
    public Properties setRequest(DataObject dataObj) {
        return EEFrameworkUtil.sendACKResponse();
    }
    
    /**
     * Worker task for one queued request. It waits for the database, then routes the file by the
     * prefix of its name.
     */
    class DumpArchiveData implements Runnable{
    	Properties f;
        
    	DumpArchiveData(Properties f) {
        	this.f = f;
        }
        
        public void run() {
        	
        	// Polls every 5 seconds while the database is down. The pool thread stays busy
        	// meanwhile, so later tasks wait in the executor.
        	while(!NmsUtil.isDBConnectionAlive){
        		OpManagerLogger.EE_ARCHIVELOG.log("NOCMonitorsDataHandler :: DumpArchiveData :: DB Connection is not alive. Waiting for DB connection to continue the file processing. :: NmsUtil.isDBConnectionAlive="+NmsUtil.isDBConnectionAlive + " :: file :: " +f, 3); 
        		try {
        			Thread.sleep(5000);
        		}catch(Exception e) {
        			OpManagerLogger.EE_ARCHIVELOG.fail("NOCMonitorsDataHandler :: DumpArchiveData :: Exception occurred. ",e);
        		}
        		
        	}
        	
        	// fileName must be present; startsWith on a null value would throw and end this task.
        	String fileName = f.getProperty("fileName");
        	
        	//NOC_ files are not archive data and are processed separately
        	if(fileName.startsWith("NOC_") ) {
        		processFiles(f);
        	}
        	else {
        		dumpData(f);
        	}                        
        }    	
    }
    /**
     * Handles "NOC_" files, which must lie under filedata/zip. Files whose File.properties carries
     * a regionID are moved to filedata/<regionID> and queued on that region's session. All others
     * go to a central FileProcessor chosen by notificationType.
     */
    private void processFiles(Properties fileProp) {
        try {
            String fileName = fileProp.getProperty("fileName");
            String zipFileName = fileProp.getProperty("zipFileName");
            FileHandler zipFileHandler = new FileHandler(zipFileName);

            // Canonical paths are compared with a trailing separator, so a sibling folder such as
            // filedata/zipX, or a path that climbs out with "..", fails the check.
            String zipDir = FileHandler.getFilePath("filedata" + File.separator + "zip"); //HandledDirRead
            FileHandler zipHandler = new FileHandler(zipDir);
            String canonicalZipDirPath  = zipHandler.getCanonicalPath();
            String canonicalZipFileNameFilePath  = zipFileHandler.getCanonicalPath();

            /**
             * Ensuring that a relative path cannot be used as zip file name component to create
             * an entry outside intended directory.
             */                
            if(!canonicalZipFileNameFilePath.startsWith(canonicalZipDirPath + File.separator)){
                OpManagerLogger.EE_ARCHIVELOG.log("Entry " + zipFileName + " is outside of the target directory !! ", 3);
                return;
            }

            // Oversized uploads over 100,000,000 bytes are deleted. deleteOnExit is the fallback
            // if the immediate delete fails.
            long fileSize = ((File)zipFileHandler.getFile()).length();

            if (fileSize > maxBufferSize) {

                OpManagerLogger.EE_ARCHIVELOG.fail("ARCHIVE FAILED : File Size is too big to process. File Name : " + zipFileHandler.getName() + "File Size : " + fileSize, null);
                boolean isDeleted = zipFileHandler.delete();
                if(!isDeleted) {
                    ((File) zipFileHandler.getFile()).deleteOnExit();
                }
                return;
            }

            // Returns null when no entry is named exactly File.properties, and the file is then
            // skipped and left in place.
            Properties fileProps = extractPropertiesFile(zipFileHandler, "File.properties");

            if(fileProps == null) {
                OpManagerLogger.EE_ARCHIVELOG.fail("Property does not exist in file " + fileName + " skipping the same", null);
                return;
            }

            if(fileProps.getProperty("regionID") != null) {
                String regionID = fileProps.getProperty("regionID");
                //if the uploader's regionID is already known, it must match the regionID from File.properties
                String authenticatedRegionID = fileProp.getProperty("regionID");
                // A regionID known from the upload wins: a File.properties value that differs from
                // it causes the file to be skipped.
                if(authenticatedRegionID != null && !authenticatedRegionID.equals(regionID)){
                    OpManagerLogger.EE_ARCHIVELOG.fail("Skipping file whose File.properties regionID : "+regionID+" does not match the authenticated uploader : "+authenticatedRegionID, null);
                    return;
                }
                //Validating the regionID read from File.properties; files with an invalid regionID are skipped
                if(!ProbeAuthenticationHandler.isValidRegionID(regionID)){
                    OpManagerLogger.EE_ARCHIVELOG.fail("Skipping file with invalid regionID in File.properties : "+regionID, null);
                    return;
                }

                String regionFilePath = FileHandler.getFilePath("filedata" + File.separator + regionID);//HandledDirRead
                FileHandler regionFileHandler = new FileHandler(regionFilePath); 

                if(!regionFileHandler.exists()){
                    regionFileHandler.mkdirs();
                }

                // substring(4) drops the four-character "NOC_" prefix, so "NOC_abc.zip" is stored
                // as filedata/<regionID>/abc.zip.
                fileName = fileName.substring(4);
                zipFileHandler.renameTo(new FileHandler(regionFilePath.replace('\\', '/')+File.separator+fileName).getFile());

                SPPNOCHandler.getInstance().getSession(regionID).addFileToQueue(zipFileHandler.getName());
            } else {
                /*
                * If Region ID is not present in File.properties then this packet is for central
                * and is handled according to its notification type.
                * */
                if( !processCentralFile(zipFileHandler, fileProps, fileProp.getProperty("regionID")) ) {
                    OpManagerLogger.EE_ARCHIVELOG.fail("Need to implement listeners for central", null);
                }
            }
        }catch(Exception e){
            OpManagerLogger.EE_ARCHIVELOG.fail("Issue with files", e);
        }
    }

    /**
     * Parses notificationType as a trimmed integer and asks CentralFileHandlerFactory for a
     * handler. With no handler it returns false and deletes nothing. Otherwise it adds
     * senderRegionID when known, runs the handler, and deletes the zip in finally. It returns true
     * even if the handler threw.
     */
    private boolean processCentralFile(FileHandler zipFileHandler, Properties fileProps, String senderRegionID) {
        FileProcessor handler = null;
        String notificationType = fileProps.getProperty("notificationType");
        if(notificationType != null) {
            try {
                handler = CentralFileHandlerFactory.getHandlerInstance(Integer.parseInt(notificationType.trim()));
            } catch (NumberFormatException e) {
                OpManagerLogger.EE_ARCHIVELOG.fail("Invalid notificationType " + notificationType + " in file "+zipFileHandler.getName(), e);
            }
        }
        if(handler == null) {
            return false;
        }
        try {
            if( senderRegionID != null) {
                fileProps.setProperty("senderRegionID", senderRegionID);
            }
            handler.processFiles(zipFileHandler, fileProps);
        } catch (Exception e) {
            OpManagerLogger.EE_ARCHIVELOG.fail("Error while processing central file " + zipFileHandler.getName()+" from probe "+senderRegionID, e);
        }
        finally {
            if( zipFileHandler != null && zipFileHandler.exists() )
            {
                boolean isDeleted = zipFileHandler.delete();
                if( (!isDeleted) && zipFileHandler.getFile() instanceof File) {
                    ((File) zipFileHandler.getFile()).deleteOnExit();
                }
            }
        }
        
        return true;
    }

    /**
     * Unzips the single data entry of a probe upload into archivedata/unzip/<probeID> and loads
     * it. On success it deletes the zip; on failure it moves the zip to
     * archivedata/unprocessed/<probeID> under its original name.
     */
    private void dumpData(Properties fileProp) {
		boolean dataPersisted = true;
		String errorMessage = null;
		String fileName = fileProp.getProperty("fileName");
		String zipFileName = fileProp.getProperty("zipFileName");

		String probeID = fileProp.getProperty("regionID");
		// The regionID is checked before it is joined into any of the three directory paths below.
		if (!ProbeAuthenticationHandler.isValidRegionID(probeID)) {
			OpManagerLogger.EE_ARCHIVELOG.fail("Skipping archive with invalid regionID : " + probeID, null);
			return;
		}

		String unZipDir = FileHandler.getFilePath("archivedata" + File.separator + "unzip" + File.separator + probeID);// HandledDirRead
		String zipDir = FileHandler.getFilePath("archivedata" + File.separator + "zip" + File.separator + probeID);// HandledDirRead
		String unProcessedDir = FileHandler
				.getFilePath("archivedata" + File.separator + "unprocessed" + File.separator + probeID);// HandledDirRead

		FileHandler zipFileHandler = new FileHandler(zipFileName);

		FileHandler unProcessedHandler = new FileHandler(unProcessedDir);

		FileHandler unZipHandler = new FileHandler(unZipDir);

		FileHandler zipHandler = new FileHandler(zipDir);

		// fileName must contain ".zip". Everything from the first ".zip" onward is cut, and a
		// missing ".zip" makes substring throw before any try block.
		fileName = fileName.substring(0, fileName.indexOf(".zip"));
		StringTokenizer st = new StringTokenizer(fileName, ",");        //No I18N

		String lookupTableName = null;
		String startTime = null;
		String endTime = null;
		String tableName = null;

		// Three or more comma-separated tokens mean archive data: "Foo,100,200.zip" gives lookup
		// table Foo, start 100 and end 200. Fewer tokens mean a plain table dump, and the first
		// token becomes tableName.
		if (st.countTokens() > 2) {
			lookupTableName = (String) st.nextElement();
			startTime = (String) st.nextElement();
			endTime = (String) st.nextElement();
		} else {

			long probeIDforProbeName = OpmeeHandler.getInstance().getProbeIDForProbeName(probeID);

			// Failed poll data or credential files first remove this probe's earlier rows, so the
			// new file is not added on top of stale entries.
			if (fileName.contains("HP_FailedPolldata")) {
				OpManagerLogger.EE_ARCHIVELOG.log(
						"Going to delete the previous DCM FailedPolldata information of probe " + probeIDforProbeName,
						3);
				FailedPDDBUtil.getInstance().removeProbeSpecificFailedPDs(probeIDforProbeName);

			} else if (fileName.contains("HP_FailedCredential")) {
				OpManagerLogger.EE_ARCHIVELOG.log(
						"Going to delete the previous DCM FailedCredential information of probe " + probeIDforProbeName,
						3);
				FailedPDDBUtil.getInstance().removeProbeSpecificFailedCred(probeIDforProbeName);
			}
			tableName = (String) st.nextElement();
		}

		// Commas are removed from the name, so "Foo,100,200" is extracted to unZipDir/Foo100200.
		String dataFileName = unZipDir + File.separator + fileName.replace(",", "");//No I18N

		File dataFile = new File(dataFileName);

		try {
			String canonicalDestinationDirPath = unZipHandler.getCanonicalPath();
			String canonicalDestinationfilePath = dataFile.getCanonicalPath();

			/**
			 * Ensuring that a relative path cannot be used as zip file name
			 * component to create an entry outside intended directory.
			 */
			if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
				OpManagerLogger.EE_ARCHIVELOG
						.log("Entry is outside of the target directory: : " + dataFileName + "  deleting the file",
								3);
				try {
					if (!dataFile.delete()) { //deleting the file before further processing
						dataFile.deleteOnExit();
					}
				} catch (Exception ex) {
				}
				return;
			}
		} catch (Exception e) {
			OpManagerLogger.EE_ARCHIVELOG.fail("Issue with canonical path", e);
		}

		try {

			String canonicalZipDirPath = zipHandler.getCanonicalPath();
			String canonicalZipFileNameFilePath = zipFileHandler.getCanonicalPath();

			/**
			 * Ensuring that a relative path cannot be used as zip file name
			 * component to create an entry outside intended directory.
			 */
			if (!canonicalZipFileNameFilePath.startsWith(canonicalZipDirPath + File.separator)) {
				OpManagerLogger.EE_ARCHIVELOG.log("Entry " + zipFileName + " is outside of the target directory !! ",
						3);
				return;
			}
		} catch (Exception e) {
			OpManagerLogger.EE_ARCHIVELOG.fail("Issue with canonical path", e);
		}
		try {
			if (!unZipHandler.exists()) {
				unZipHandler.mkdirs();
			}
			if (!unProcessedHandler.exists()) {
				unProcessedHandler.mkdirs();

			}

			// Size or entry-count limits throw here. The catch below marks the data as not
			// persisted, which moves the zip to unprocessed.
			unZipDataFile(zipFileHandler, dataFile);

            // The special prefixes LaMa_, OnDemandFiles_ and DRFiles_ are checked first, and each
            // also needs its property key. Only after them does a null lookupTableName select the
            // plain table load.
            if (dataFileName.contains("LaMa_") && fileProp.containsKey("LaMaLookupTableName")) {
                LamaLogger.printLog(4, "Archiver ::entered DumpFile.LaMaCheck :" + dataFileName);            //No I18N
                fileProp.setProperty("DATAFILENAME", dataFileName);                                                        //No I18N
                dataPersisted = LaMaArchiver.getInstance().dumpDataInCentral(fileProp, dataPersisted);
			} else if (fileProp.containsKey("ONDEMANDFILESDATA") && dataFileName.contains("OnDemandFiles_")) {
                OpManagerLogger.printLog(1, "OnDemandFiles received in Central : " + dataFileName);
                fileProp.setProperty("DATAFILENAME", dataFileName);
                ProbeRequestFilesHandler.getInstance().handleProbeRequestFiles(fileProp);
            } else if (dataFileName.contains("DRFiles_") && fileProp.containsKey("DRLookupTableName")) {
                String drLookupTableName = fileProp.getProperty("DRLookupTableName");
				String drStartTime = fileProp.getProperty("DRStartTime");
				String drEndTime = fileProp.getProperty("DREndTime");
				String drArchiveType = fileProp.getProperty("DRArchiveType");
				String drFilePath = fileProp.getProperty("DRFilePath");

				CentralDataRetentionHandler.getInstance().processDataRetentionFileReceivedFromProbe(dataFileName, probeID, drLookupTableName, drStartTime, drEndTime, drArchiveType, drFilePath);

			} else if (lookupTableName == null) {

				// Drops everything up to and including the first underscore, so "X_PolledData"
				// becomes "PolledData". A name with no underscore stays whole, because indexOf
				// returns -1 and adding 1 gives 0.
				tableName = tableName.substring(tableName.indexOf("_") + 1);// replacing
				// tablenamePrefix

				OpManagerLogger.EE_ARCHIVELOG
						.log("NON-ARCHIVE PROCESSING : Data processing into " + tableName + " from " + dataFileName,
								3);

                // This probe's earlier IP address data is removed before the new file is loaded.
                if(tableName.equals("DeviceToIpAddressDetails")) {
                    long probeIDforProbeName = OpmeeHandler.getInstance().getProbeIDForProbeName(probeID);
                    OpManagerLogger.EE_ARCHIVELOG.log("Going to delete the previous DeviceToIpAddressDetails information of probe "+probeIDforProbeName, 3);
                    IpAddressDiscoveryUtil.getInstance().removeProbeSpecificIpAddressData(probeIDforProbeName);
                }
                
                // Wireless and neighbour tables have their own loaders; any other table name goes
                // to the generic column-separated loader.
                switch (tableName) {
                    case "WLCRogueAPDetails":
                        WLCTopoUtil.getInstance().loadDataFromFileInCentral(dataFileName);
                        break;
                    case "WLCRogueAPBulk":
                        WLCTopoUtil.getInstance().loadRogueAPDataFromZipInCentral(dataFileName);
                        break;
                    case "DEVICENEIGHBOURDETAILS":
                        IntfAndNeighbourDiscoveryHandler.getInstance().loadDataFromFileInCentral(dataFileName, probeID);
                        break;
                    case "MerakiBulk":
                        MerakiDiscoveryDBUtil.getInstance().loadMultipleTablesFromZipInCentral(dataFileName);
                        break;
                    case "MerakiWirelessClients":
                    case "MerakiWiredTopoDetails":
                    case "MerakiTopology":
                    case "NonMerakiNode":
                    case "MerakiCtrlrNWRogueSSID":
                    case "MerakiWarmSpareDetails":
                        MerakiDiscoveryDBUtil.getInstance().loadDataFromFileInCentral(tableName,dataFileName);
                        break;
                    default:
                        DBDumpUtil.getInstance().loadDataFromFile(dataFileName, tableName, DBDumpUtil.COLUMN_SEPERATOR, null, null, null);
                        break;
                }

				// After PolledData loads, the probe's polled data in central is disabled, keyed by
				// the probe's start id.
				if (tableName.equals("PolledData")) {
					DBDumpUtil.getInstance().disableProbePDsInCentral(new Long(RegionalServerHandler.getInstance().getProbeStartid(probeID)));
				}
				if (tableName.equals("DeviceToIpAddressDetails")) {
                    SearchManager.getInstance().reindexModule("DEVICE_IP", false);
				}
				// The code treats a data file that still exists after loading as proof that no
				// table was loaded, and reports failure.
				if (dataFile.exists()) {
					OpManagerLogger.EE_ARCHIVELOG.log("NON-ARCHIVE FAILED : No Table loaded hence moving this file to unprocessed folder", 3);
					dataPersisted = false;
				}
			}

			else {
				// Non-numeric start or end times throw NumberFormatException, which the catch
				// below turns into a failure.
				tableName = getTable(lookupTableName, Long.parseLong(startTime), Long.parseLong(endTime));
				// When no table matches, dataPersisted stays true, so the finally block deletes
				// both the zip and the extracted file.
				if (tableName == null) {
					OpManagerLogger.EE_ARCHIVELOG
							.log("ARCHIVE FAILED : No Table present in the Metatable for the Timeframe : "
									+ dataFileName, 3);
				} else {

					dataPersisted = DBDumpUtil.getInstance().dumpArchiveDataToDB(dataFileName, tableName, lookupTableName, probeID);
					// Retention processing runs only when validateHistoricDataDump accepts this
					// lookup table and probe. It receives the dump result either way.
					if(DumpHistoricData.validateHistoricDataDump(lookupTableName, probeID)){
						CentralDataRetentionHandler.getInstance().processArchiveDataOnCentral(dataFileName, lookupTableName, probeID, startTime, endTime, dataPersisted);
					}
				}

			}

		} catch (Exception e) {
			String error = e.getMessage();
			if (error != null && error.contains("Dump Failed :")) {
				errorMessage = error;
			}
			OpManagerLogger.EE_ARCHIVELOG.fail("Error occurred while processing archived data from Probe : " + probeID,e);
			dataPersisted = false;
		}
		finally{
			if(dataPersisted){
				zipFileHandler.delete();
				dataFile.delete();
			} else{
				
				dataFile.delete();
				OpManagerLogger.EE_ARCHIVELOG.fail("ARCHIVE FAILED : Dump archive data file : " + dataFileName + " deleted", null);
				OpManagerLogger.EE_ARCHIVELOG.fail("ARCHIVE FAILED : Moving zipFile : " + zipFileName + " to unprocessed", null);
				zipFileHandler.renameTo(new FileHandler(unProcessedDir.replace('\\', '/')+File.separator+fileProp.getProperty("fileName")).getFile());
			}
		}
	}

    /**
     * Scans entries until one's name equals fileName exactly, then loads properties from that
     * entry's stream. It returns null if no entry matches, and try-with-resources closes the
     * stream on every path.
     */
    private Properties extractPropertiesFile(FileHandler zipFileHandler,String fileName) throws Exception
    {
        Properties properties = new Properties();
        try (ZipInputStream zin = new ZipInputStream(zipFileHandler.getInputStream())){
            ZipEntry ze = null;
            while ( (ze = zin.getNextEntry()) != null )
            {
                //Read the requested properties file from the zip...
                if( fileName.equals( ze.getName() ) )
                {
                    properties.load(zin);
                    return properties;
                }
            }
        }
        return null;
    }
    
    /**
     * The same 100,000,000-byte limit applies to the zip's own size and to the total bytes
     * unzipped.
     */
    private long maxBufferSize = 100000000L;//100MB 
    /**
     * At most one entry may be unzipped; a second entry throws.
     */
    private int maxFile = 1;
    /**
     * Writes the zip's single entry to dataFile in 4096-byte chunks. It enforces the compressed
     * size limit, the entry count limit and the uncompressed byte limit, and throws
     * IllegalStateException so that the caller treats the file as failed.
     */
    private void unZipDataFile(FileHandler zipFileHandler, File dataFile) throws Exception{
    InputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            long fileSize = ((File)zipFileHandler.getFile()).length();
            if (fileSize > maxBufferSize) {
                OpManagerLogger.EE_ARCHIVELOG.fail(
                        "ARCHIVE FAILED : File Size is too big to process. File Name : " + zipFileHandler.getName() + "File Size : " + fileSize,
                        null);
                throw new IllegalStateException("SecurityViolation : File Size is too big to process");
            }
            // create an input stream reading from the input file
            fis = zipFileHandler.getInputStream();
            // create a zip input stream wrapping the file input stream
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            int entries = 0;
            long total = 0;
            while ((entry = zis.getNextEntry()) != null) 
            {
                entries++;
                // The second entry throws before anything of it is written; the first entry has
                // already been written to dataFile by then.
                if(entries > maxFile){
                   throw new IllegalStateException("SecurityViolation : Too many files to unzip.");
                }
        
                int count;
                byte data[] = new byte[BUFFER];
                fos = new FileOutputStream(dataFile);
                bos = new BufferedOutputStream(fos, BUFFER);
                // total is counted across all entries. A write that takes it past 100,000,000
                // bytes throws at once, after that chunk was written.
                while (total < maxBufferSize && (count = zis.read(data, 0, BUFFER)) != -1) 
                {
                    bos.write(data, 0, count);
                    total += Long.valueOf(count);
                    if(total > maxBufferSize) {
                        throw new IllegalStateException("SecurityViolation : File being unzipped is too big.");
                    }
                    
                }
                bos.flush();
            }
            // The streams are closed again in finally; the exceptions thrown there are caught and
            // only printed.
            bos.close();
            fos.close();

        } catch ( Exception e) {
            throw e;
        }finally {
            try {
                if(fis != null) {
                    fis.close();
                }
                if(bos != null) {
                    bos.close();
                }
                if(zis != null) {
                    zis.close();
                }
                if(fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Maps a lookup table and time range to the archive table name stored in MetaTable. "If"
     * lookups are split at the first underscore, so "IfFoo_Bar" queries "IfFoo" with the suffix
     * "Bar".
     */
    private String getTable(String lookupTable,long startTime,long endTime) throws DataAccessException{


        String suffix = null;
        if(lookupTable.startsWith("If")){
        	int index = lookupTable.indexOf("_");
        	suffix = lookupTable.substring(index+1);
        	lookupTable = lookupTable.substring(0,index);
        }
        SelectQuery sq = new SelectQueryImpl( new Table("MetaTable"));
        sq.addSelectColumn(new Column("MetaTable","ID"));
        sq.addSelectColumn(new Column("MetaTable","ARCHIVETABLENAME"));

        // Matches LOOKUPTABLENAME and limits FROMTIME and ENDTIME by endTime, also admitting rows
        // whose ENDTIME is -1.
        sq.setCriteria(new Criteria(new Column("MetaTable","LOOKUPTABLENAME"),lookupTable,0)
                    .and(new Criteria(new Column("MetaTable","FROMTIME"),new Long(endTime),7)
                    .and(new Criteria(new Column("MetaTable","ENDTIME"),new Long(endTime),5)
                    .or(new Criteria(new Column("MetaTable","ENDTIME"),new Long(-1),0)))));
        
        // Sorting by ENDTIME in descending order makes the first row the one used.
        sq.addSortColumn(new SortColumn("MetaTable","ENDTIME",false));
        try
        {
            com.adventnet.persistence.DataObject metaDO = DataAccess.get(sq);
            Iterator it = metaDO.getRows("MetaTable");
            if( !it.hasNext() )
            {
                return null;
            }
            Row metaRow = (Row) it.next();
            String archiveTableName = (String) metaRow.get("ARCHIVETABLENAME");

            // Availability-type lookups get the lookup name as a prefix, for example "DownTime"
            // plus the stored name. "If" lookups become lookup+suffix+"_"+name in upper case.
            if (lookupTable.startsWith("ElementAvailability") || lookupTable.equals("DownTime") || lookupTable.equals("DependentUnavailable") || lookupTable.equals("ParentDown") || lookupTable.equals("OnHold") || lookupTable.equals("OnMaintenance")) {
                archiveTableName = lookupTable+archiveTableName;
            }else if(lookupTable.startsWith("If")){
					
					archiveTableName = (lookupTable+suffix+"_"+archiveTableName).toUpperCase();
			
			}
            return archiveTableName;
        }
        
        catch(DataAccessException dae)
        {
            OpManagerLogger.EE_ARCHIVELOG.fail("Problem while getting archive table name for : "+lookupTable,dae);
            // The error is logged and rethrown; dumpData's catch then marks the data as not
            // persisted.
            throw(new DataAccessException("Problem while getting archive table name for : "+lookupTable,dae));
        }

    }

    /**
     * Deregisters, clears the singleton, and stops the pool from taking new tasks, while already
     * submitted tasks may still finish. A later execute from the dispatcher is rejected, which
     * ends the dispatcher loop through its catch.
     */
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(MODULEID);
        dataHandler=null;
        if(executor != null) {
            executor.shutdown();
        }
    }

}
