/*
 * Keeps lists of file names under communication/archivedata that could not be deleted from its
 * archives and data folders, and retries deleting them on an hourly schedule. The single instance
 * loads both lists from archives.txt and data.txt when it is created, and addToArchiveMonitor or
 * addToDataMonitor add names at runtime. Each scheduled run deletes what it can, keeps only the
 * names whose deletion failed, and rewrites or removes the matching list file. The scheduler is
 * started when a list holds entries and none exists, and is stopped once both lists are empty;
 * shutdown stops it and writes any remaining names to disk.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Its run method is handed to a scheduled executor as a Runnable, so each retry executes on the
 * executor's thread rather than as a started Thread.
 */
class ArchivesDataMonitor  extends Thread{
    
    /**
     * Names still pending deletion in the archives folder; run replaces the whole queue with the
     * names that failed again.
     */
    private LinkedBlockingQueue<String> archiveMonitor = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<String> dataMonitor = new LinkedBlockingQueue<>();
    /**
     * Null whenever no hourly retry is scheduled; the addTo methods check this to decide whether
     * to start one.
     */
    private ScheduledExecutorService archiveDataFoldersMonitorScheduler = null;
    private static ArchivesDataMonitor adm = null;
        
    public static synchronized ArchivesDataMonitor getInstance(){
        if(adm == null){
            adm = new ArchivesDataMonitor();
        }
        return adm;
    }
    
    private ArchivesDataMonitor(){
        
        String path = FileHandler.getFilePath("communication"+File.separator+"archivedata"+File.separator+"archives.txt");
        File archiveDirList = (File)new FileHandler(path).getFile();
        
        path = FileHandler.getFilePath("communication"+File.separator+"archivedata"+File.separator+"data.txt");
        File dataDirList = (File)new FileHandler(path).getFile();        
        
        // A missing list file gives an empty queue, so with neither file present no scheduler is
        // created until a name is added.
        setArchiveMonitor(checkAndAddFromFile(archiveDirList));
        setDataMonitor(checkAndAddFromFile(dataDirList));
        
        if(!getArchiveMonitor().isEmpty() || !getDataMonitor().isEmpty()){
            
            archiveDataFoldersMonitorScheduler = Executors.newSingleThreadScheduledExecutor();
            // An initial delay of 0 makes the first retry run at once, then once every hour.
            archiveDataFoldersMonitorScheduler.scheduleAtFixedRate(this ,0,1, TimeUnit.HOURS);
        }
    }
    
    /**
     * Reads one entry per line; a read error is logged and the entries read before it are still
     * returned.
     */
    public synchronized LinkedBlockingQueue<String> checkAndAddFromFile(File file){
        
        LinkedBlockingQueue<String> li = new LinkedBlockingQueue<>();
        if(file.exists()){    
            try(Scanner in = new Scanner(file);){
                while(in.hasNext()){
                    String str = in.nextLine();
                    li.add(str);
                }
            }catch(Exception ex){
                OpManagerLogger.DISTERR.fail("ERROR in reading Monitor file"+file.getName(),ex);
            }
        }
        return li;
    }
    
    @Override
    public void run(){
                
        if(!getArchiveMonitor().isEmpty()){
            setArchiveMonitor(checkAndDeleteFiles(getArchiveMonitor(),"archives"));
        }
        if(!getDataMonitor().isEmpty()){
             setDataMonitor(checkAndDeleteFiles(getDataMonitor(),"data"));
        }
        synchronized(this){
            // Example: archives held two names, one deleted and one failing again; the list
            // shrinks to one, archives.txt is rewritten with that line and the schedule continues.
            // Only when both lists are empty is the scheduler stopped.
            if(getArchiveMonitor().isEmpty() && getDataMonitor().isEmpty() && archiveDataFoldersMonitorScheduler != null){
                archiveDataFoldersMonitorScheduler.shutdown();
                // cleared so that a later addTo...Monitor call starts a new scheduler
                archiveDataFoldersMonitorScheduler = null;
            }
        }
    }
    
    public synchronized LinkedBlockingQueue<String> checkAndDeleteFiles(LinkedBlockingQueue<String> filesList,String dirName){
       
        LinkedBlockingQueue<String> toRet = new LinkedBlockingQueue<>();
        String path=null;
        // Iterating a copy leaves the passed list intact for the failure path below.
        LinkedBlockingQueue<String> filesListCopy = new LinkedBlockingQueue<>(filesList);
        try{
            while(!filesListCopy.isEmpty()){
            
                String str = filesListCopy.take();
                path = FileHandler.getFilePath("communication"+File.separator+"archivedata"+File.separator+ dirName+File.separator+str);
                FileHandler file = new FileHandler(path);
                // Names whose file no longer exists are dropped; only failed deletions are kept.
                if(file.exists()){
                    if(!file.delete()){
                    OpManagerLogger.DISTOUT.log("RegionalWriteThread :: File "+str+ " is not deleted" , 3);
                    toRet.add(file.getName());
                    }
                    else{
                        OpManagerLogger.DISTOUT.log("RegionalWriteThread :: File "+str+ " is deleted" , 3);
                    }
                }
                else{
                    OpManagerLogger.DISTOUT.log("RegionalWriteThread :: File "+str+  "  does not exist removed from cache" , 3);
                }
            }

        }catch(Exception ex){
            OpManagerLogger.DISTERR.fail("Exception in checkAndDeleteFiles ",ex);
            toRet.clear();
            // On any exception the original list is returned unchanged and its list file is not
            // rewritten, so every name is retried on the next run.
            return filesList;
        }
        writeFileNamestoFile(toRet,dirName);
        return toRet;
    }
    
    /**
     * Overwrites dirName.txt with one name per line, or deletes it when the list is empty so a
     * later start loads nothing for that folder.
     */
    public synchronized void writeFileNamestoFile(LinkedBlockingQueue<String> filesList,String dirName){
        
        String path = FileHandler.getFilePath("communication"+File.separator+"archivedata"+File.separator+dirName+".txt");
        
        if(!filesList.isEmpty()){
            File dirList = (File)new FileHandler(path).getFile();
            try(FileWriter writer = new FileWriter(dirList)){
                for(String str: filesList) {
                  writer.write(str + System.lineSeparator());
                }                
            }
            catch (Exception ioe) {
               ioe.printStackTrace();
            }
        }
        else{
            FileHandler dirList = new FileHandler(path);
            if(dirList.exists()){
                dirList.delete();
            }
        }
          
    }
    
    public synchronized boolean checkArchiveMonitor(String fileName){
        if(getArchiveMonitor().contains(fileName)){
            return true;
        }
        return false;
    }
    
    public synchronized boolean checkDataMonitor(String fileName){
        if(getDataMonitor().contains(fileName)){
            return true;
        }
        return false;
    }
    
    public synchronized void addToArchiveMonitor(String fileName){
        OpManagerLogger.DISTOUT.log("RegionalWriteThread :: ZipFile "+ fileName + " unable to delete the file. Hence added to the cache" , 3);
        getArchiveMonitor().add(fileName);
        // Restarts the hourly retry if run shut the scheduler down after both lists emptied.
        if(archiveDataFoldersMonitorScheduler == null){
            archiveDataFoldersMonitorScheduler = Executors.newSingleThreadScheduledExecutor();
            archiveDataFoldersMonitorScheduler.scheduleAtFixedRate(this ,0,1, TimeUnit.HOURS);
        }
        
    }
    
    public synchronized void addToDataMonitor(String fileName){
        OpManagerLogger.DISTOUT.log("RegionalWriteThread :: datafile "+ fileName + " unable to delete the file. Hence added to the cache" , 3);
        getDataMonitor().add(fileName);        
        if(archiveDataFoldersMonitorScheduler == null){
       
            archiveDataFoldersMonitorScheduler = Executors.newSingleThreadScheduledExecutor();
            archiveDataFoldersMonitorScheduler.scheduleAtFixedRate(this ,0,1, TimeUnit.HOURS);
        }
    }
    
    public synchronized LinkedBlockingQueue<String> getArchiveMonitor(){
        return archiveMonitor;
    }
    public synchronized void setArchiveMonitor(LinkedBlockingQueue<String> monitor){
        archiveMonitor = monitor;
    }
    public synchronized LinkedBlockingQueue<String> getDataMonitor(){
        return dataMonitor;
    }
    public synchronized void setDataMonitor(LinkedBlockingQueue<String> monitor){
        dataMonitor = monitor;
    }
    
    /**
     * Only non-empty lists are written, so the constructor can reload them when the instance is
     * next created; the file of an empty list is left as it is.
     */
    public synchronized void shutdown(){
        
        if(archiveDataFoldersMonitorScheduler!=null)
            archiveDataFoldersMonitorScheduler.shutdown();
        archiveDataFoldersMonitorScheduler =null;
        if(!getArchiveMonitor().isEmpty()){
            writeFileNamestoFile(getArchiveMonitor(),"archives");
        }
        if(!getDataMonitor().isEmpty()){
            writeFileNamestoFile(getDataMonitor(),"data");
        }
        
    }
}
