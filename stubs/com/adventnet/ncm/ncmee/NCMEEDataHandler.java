// Stand-in for the host's NCM enterprise data handler: no NCM module here, so what it is handed is not kept.
package com.adventnet.ncm.ncmee;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import java.util.HashMap;

public class NCMEEDataHandler {
    private static final NCMEEDataHandler INSTANCE = new NCMEEDataHandler();

    public static NCMEEDataHandler getInstance() {
        return INSTANCE;
    }

    public void handleData(DataObject dataObject) {
    }

    public void handleAddUpdate(HashMap<String, Object> notifyMap) {
    }

    public void handleBackup(HashMap<String, Object> notifyMap) {
    }

    public void handleShareParserFiles(HashMap<String, Object> notifyMap) {
    }

    public void handleHwCollectorDelete(HashMap<String, Object> notifyMap) {
    }
}
