package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Receives ID requests for module 0 and hands them to SPPNOCHandler.
 */
public class NocIDRequestListener implements ModuleListener{

    private static NocIDRequestListener listen = null;

    /**
     * Registration happens once, when the singleton is first created; a registration failure is
     * only logged, so the instance exists without receiving notifications.
     */
    private NocIDRequestListener() {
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
        // Only the first child of the incoming element data is processed, together with the
        // sender's region ID.
        Element element = XmlParseUtil.getFirstChild(dataObject.getElementData());
        handler.processRegionIdRequest(element, dataObject.getRegionID());
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return 0;
    }

    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(0);
        // Clearing the singleton makes the next getInstance() build a new listener and register it
        // again.
        listen = null;
    }
}
