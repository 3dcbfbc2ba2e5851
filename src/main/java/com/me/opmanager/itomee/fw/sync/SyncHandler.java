/*
 * Contract for one sync module: fetch data for a probe, compare central and probe data, act on the
 * operation-keyed lists, write them to a report sheet, and return the module name.
 */
package com.me.opmanager.itomee.fw.sync;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public interface SyncHandler {
    
    public Map getData(long probeID) throws Exception;
    public Map compareData(Map<String, List> centralData, Map<String, List> probeData);
    public boolean performAction(Map<Integer, List> dataMap);
    public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet , Map<Integer, List> data) throws Exception;
    public String getModule();
}
