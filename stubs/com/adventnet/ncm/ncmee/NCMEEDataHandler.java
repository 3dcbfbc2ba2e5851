// Stand-in for the host's NCM enterprise data handler: it keeps what it is handed, in order, so a check can read it.
package com.adventnet.ncm.ncmee;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NCMEEDataHandler
{
    private static final NCMEEDataHandler INSTANCE = new NCMEEDataHandler();

    public static NCMEEDataHandler getInstance()
    {
        return INSTANCE;
    }

    /** What the handler was given: received data objects and request maps. */
    public static final List<Object> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public void handleData(DataObject dataObject)
    {
        RECEIVED.add(dataObject);
    }

    public void handleAddUpdate(HashMap<String, Object> notifyMap)
    {
        RECEIVED.add(notifyMap);
    }

    public void handleBackup(HashMap<String, Object> notifyMap)
    {
        RECEIVED.add(notifyMap);
    }

    public void handleShareParserFiles(HashMap<String, Object> notifyMap)
    {
        RECEIVED.add(notifyMap);
    }

    public void handleHwCollectorDelete(HashMap<String, Object> notifyMap)
    {
        RECEIVED.add(notifyMap);
    }
}
