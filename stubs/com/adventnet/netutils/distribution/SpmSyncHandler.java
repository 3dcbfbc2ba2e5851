// Stand-in for the host's OpUtils Spm sync handler: the module is not present here, so it has no data and nothing to do.
package com.adventnet.netutils.distribution;

import com.me.opmanager.itomee.fw.sync.SyncHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SpmSyncHandler implements SyncHandler {
    public Map getData(long probeID) {
        return new HashMap();
    }

    public Map compareData(Map<String, List> centralData, Map<String, List> probeData) {
        return new HashMap();
    }

    public boolean performAction(Map<Integer, List> dataMap) {
        return true;
    }

    public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) {
    }

    public String getModule() {
        return "SPM";
    }
}
