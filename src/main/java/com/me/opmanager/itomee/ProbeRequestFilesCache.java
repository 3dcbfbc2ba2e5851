/*
 * Holds one process-wide cache of pending probe request files and clears their database rows. It
 * keeps two indexes: file name to every record listing that file, and probe request id to its
 * record. Every method except deleteFromDB and getInstance is synchronized on the single instance.
 * addIntoCache creates or merges records. removeFromCache decrements each record listing a file;
 * that can call back into removeProbeRequestFromCache, which Java's reentrant monitor allows on
 * the same thread.
 */
package com.me.opmanager.itomee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ProbeRequestFilesCache {

    private static final ProbeRequestFilesCache FILES_CACHE = new ProbeRequestFilesCache();
    /**
     * A file can belong to several probe requests, so each name maps to a list. Repeated adds of
     * the same name for the same id append the same record again.
     */
    private Map<String,List<ProbeRequestFile>> fileNameVsObject = new HashMap<> ();

    private Map<Long,ProbeRequestFile> probeRequestIdVsObject = new HashMap<>();
    private ProbeRequestFilesCache(){}

    public static ProbeRequestFilesCache getInstance(){
        return FILES_CACHE;
    }

    /**
     * For a known id, names are merged and filesCount is ignored, so the original count stands.
     * Otherwise a new record starts at filesCount. In both cases the ids, data type and status
     * codes are then written, and each file name is appended to its list.
     */
    public synchronized void addIntoCache
            (Map<String, Vector<String>> fileTypeVsFileNames, long probeRequestId, long requestId,
             String dataType, int filesCount, Map<String, Integer> fileNameVsStatusCode){

        ProbeRequestFile filesData = new ProbeRequestFile();

        if(probeRequestIdVsObject.containsKey(probeRequestId)){
            filesData = probeRequestIdVsObject.get(probeRequestId);
            filesData.updateCacheData(fileTypeVsFileNames);
        }
        else {
            filesData.setCacheData(fileTypeVsFileNames, filesCount);
        }

        filesData.setProbeRequestId(probeRequestId);
        filesData.setRequestId(requestId);
        filesData.setDataType(dataType);
        filesData.addStatusCodes(fileNameVsStatusCode);
        Collection<Vector<String>> files = fileTypeVsFileNames.values();
        for(Vector<String> filesForEachType: files){
            for(String fileName : filesForEachType){
                addFileNameVsObject(fileName,filesData);
            }
         }
        probeRequestIdVsObject.put(probeRequestId,filesData);
    }

    /**
     * Returns a copy so callers can iterate without holding the lock, though the records inside
     * are the shared objects.
     */
    public synchronized List<ProbeRequestFile> getCacheData(String fileName){
        List<ProbeRequestFile> cacheData = fileNameVsObject.get(fileName);
        return cacheData == null ? null : new ArrayList<>(cacheData);
    }

    /**
     * Each list entry decrements its record once, so a record listed twice for this file loses
     * two. An unknown name does nothing.
     */
    public synchronized void removeFromCache(String fileName){
        List<ProbeRequestFile> probeRequestFile = fileNameVsObject.get(fileName);
        if(probeRequestFile == null)
            return;
        for(ProbeRequestFile cacheData : probeRequestFile){
            cacheData.reduceFileCount();
        }
        fileNameVsObject.remove(fileName);
    }

    private void addFileNameVsObject(String fileName, ProbeRequestFile cacheData) {
        if(fileNameVsObject.containsKey(fileName)){
            List<ProbeRequestFile> existingList = fileNameVsObject.get(fileName);
            existingList.add(cacheData);
        }
        else{
            List<ProbeRequestFile> newList = new ArrayList<>();
            newList.add(cacheData);
            fileNameVsObject.put(fileName,newList);
        }
    }


    /**
     * Runs three independent deletes, each in its own try block, so a failure is logged and the
     * next still runs. It reads cacheData but does not touch the in-memory maps.
     */
    public void deleteFromDB(String fileName, ProbeRequestFile cacheData) {
        try{
            // Unboxing a null probe request id throws here; that is caught and logged by this
            // block.
            long probeRequestId = cacheData.getProbeRequestId();
            DeleteQuery query = new DeleteQueryImpl("REPORTSFILETOTRANSFER");
            // Combines a file name condition with a probe request id condition on the transfer
            // table.
            Criteria deleteCriteria = new Criteria(new Column("REPORTSFILETOTRANSFER", "FILENAME"), (Object) fileName, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(new Column("REPORTSFILETOTRANSFER", "PROBEREQUESTID"), (Object) probeRequestId, 0));
            query.setCriteria(deleteCriteria);
            DataAccess.delete(deleteCriteria);
        }catch (Exception e){
            OpManagerLogger.printErr(1,"Exception in "+ProbeRequestFilesCache.class.getSimpleName()+":::delete from REPORTSFILETOTRANSFER DB, Message :: "+e.getMessage(),e);
        }
        try{
            // The temp table comes from the type recorded for this file name; with no mapping,
            // nothing is deleted and only a log line is written.
            String fileType = cacheData.getFileType(fileName);
            String tableName = (String) ReportConstants.TYPE_VS_TEMP_TABLE.get(fileType);
            if(tableName != null) {
                Criteria deleteCriteria = new Criteria(new Column(tableName, "REQUESTID"), (Object) cacheData.getRequestId(), 0);
                DataAccess.delete(deleteCriteria);
            }
            else {
                OpManagerLogger.printLog(1,"No Table mapping found for fileType :: "+fileType);
            }
        }catch (Exception e){
            OpManagerLogger.printErr(1,"Exception in "+ProbeRequestFilesCache.class.getSimpleName()+":::delete from temp table., Message :: "+e.getMessage(),e);
        }
        try {
            long probeRequestId = cacheData.getProbeRequestId();
            long centralRequestId = cacheData.getRequestId();
            // Targets report temp rows keyed by either the probe request id or the central request
            // id, passed together as an array.
            Criteria deleteCriteria = new Criteria(new Column("MOIDTEMPTABLEFORREPORTS", "REQUESTID"), (Object) new long[]{probeRequestId, centralRequestId}, 8);
            DataAccess.delete(deleteCriteria);
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"Exception in "+ProbeRequestFilesCache.class.getSimpleName()+":::delete from temp table., Message :: "+e.getMessage(),e);
        }
    }

    /**
     * Called from ProbeRequestFile.reduceFileCount when a count hits zero; file-name lists are
     * left as they are.
     */
    public synchronized  void removeProbeRequestFromCache(Long probeRequestId) {
        probeRequestIdVsObject.remove(probeRequestId);
    }
}
