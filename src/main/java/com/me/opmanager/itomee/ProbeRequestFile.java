/*
 * Tracks the files one probe request must send: each file name's type and status code, the current
 * list of names, and a count of files still outstanding. ProbeRequestFilesCache.addIntoCache calls
 * setCacheData for a new record and updateCacheData to merge more names into an existing one.
 * reduceFileCount is called once per removed file. When that count reaches zero, the record drops
 * itself from the shared cache by probeRequestId, so that id must be set before the count runs
 * out.
 */
package com.me.opmanager.itomee;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ProbeRequestFile {

    /**
     * cacheData is used to update status and num of files reqd to be sent.
     */
    private Long probeRequestId;
    /**
     * totalNumberOfFiles counts down in reduceFileCount; totalFilesToSendInRequest keeps its
     * starting value unless the setter changes it.
     */
    private int totalNumberOfFiles,totalFilesToSendInRequest;
    private Long requestId;
    private String dataType;
    private Map<String,String> fileNameVsFileType = new HashMap<>();
    private Map<String,Integer> fileNameVsStatusCode = new HashMap<String, Integer>();

    public Integer getStatusCode(String fileName) {
        return fileNameVsStatusCode.get(fileName);
    }

    /**
     * A null map is ignored; a code given for a file name that already has one replaces it.
     */
    public void addStatusCodes(Map<String, Integer> fileNameVsStatusCode) {
        if (fileNameVsStatusCode != null) {
            this.fileNameVsStatusCode.putAll(fileNameVsStatusCode);
        }
    }


    private Vector<String> fileNames;
    public Long getProbeRequestId() {
        return probeRequestId;
    }

    public void setProbeRequestId(Long probeRequestId) {
        this.probeRequestId = probeRequestId;
    }

    public int getTotalNumberOfFiles() {
        return totalNumberOfFiles;
    }

    public String getFileType(String fileName){
        return fileNameVsFileType.get(fileName);
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Vector<String> getFileNames() {
        return fileNames;
    }

    public int getTotalFilesToSendInRequest() {
        return totalFilesToSendInRequest;
    }

    public void setTotalFilesToSendInRequest(int totalFilesToSendInRequest) {
        this.totalFilesToSendInRequest = totalFilesToSendInRequest;
    }

    /**
     * Gathers every name across all types into a fresh vector and records each name's type.
     * filesCount is stored as given, not derived from the names, and seeds both counters. Example:
     * {"a":[x,y],"b":[z]} with count 3 yields three names, type a for x and y, type b for z. A
     * name listed under two types keeps the type visited last.
     */
    public void setCacheData(Map<String, Vector<String>> fileTypeVsFileNames, int filesCount){
        Vector<String> fileNames = new Vector<>();
        for(String fileType : fileTypeVsFileNames.keySet()){
            Vector<String> allFileNamesForType = fileTypeVsFileNames.get(fileType);
            fileNames.addAll(allFileNamesForType);
            for(String fileName : allFileNamesForType){
                fileNameVsFileType.put(fileName,fileType);
            }
        }
        this.fileNames = fileNames;
        this.totalNumberOfFiles = filesCount;
        totalFilesToSendInRequest=filesCount;
    }

    /**
     * Unlike setCacheData, fileNames is replaced by only this batch, while earlier name-to-type
     * entries stay and both counters are left unchanged.
     */
    public void updateCacheData(Map<String, Vector<String>> fileTypeVsFileNames){
        Vector<String> fileNames = new Vector<>();
        for(String fileType : fileTypeVsFileNames.keySet()){
            Vector<String> allFileNamesForType = fileTypeVsFileNames.get(fileType);
            fileNames.addAll(allFileNamesForType);
            for(String fileName : allFileNamesForType){
                fileNameVsFileType.put(fileName,fileType);
            }
        }
        this.fileNames = fileNames;
    }

    /**
     * Example: with a count of 2, the second call reaches 0 and removes the record. Removal
     * happens only on the call that lands exactly on zero.
     */
    public void reduceFileCount(){
        this.totalNumberOfFiles--;
        if(this.totalNumberOfFiles == 0){
            ProbeRequestFilesCache.getInstance().removeProbeRequestFromCache(this.probeRequestId);
        }
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
