/*
 * Singleton listener for module ID 0. Creating it registers with SPPNOCHandler for notifications
 * of that ID. Each incoming DataObject is passed with its region ID to processRegionIdRequest, the
 * result is sent back to that region under ID 0, and an ACK is returned. shutDown deregisters and
 * clears the instance, so the next getInstance registers afresh.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.Properties;

import org.w3c.dom.Element;

public class NocIDRequestListener implements ModuleListener{

    private static NocIDRequestListener listen = null;

    private NocIDRequestListener() {
        // A registration failure is only logged; the listener is still created and returned.
        initialize();
    }

    public static synchronized NocIDRequestListener getInstance() {
        if(listen == null) {
            listen = new NocIDRequestListener();
        }
        return listen;
    }

    private void initialize() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(0, this);
        }
        catch(Exception exp) {
            OpManagerLogger.DISTERR.fail("Exception while registering for ID Request data from DMS ",exp);
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        // The element data is the request root, as SPPRegionalCommBE reads it for a direct ID
        // request; the reply of one that came in a batch goes back with the region's next Get.
        Element element = dataObject.getElementData();
        // The region ID serves both as input to the processing and as the destination of the
        // reply.
        handler.sendDataToPeer(dataObject.getRegionID(), handler.processRegionIdRequest(element, dataObject.getRegionID()), 0);
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return 0;
    }

    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(0);
        // Clearing the instance lets a later getInstance construct and register a new listener.
        listen = null;
    }
}
