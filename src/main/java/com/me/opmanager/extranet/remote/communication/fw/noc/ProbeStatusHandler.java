/*
 * Handles probe status messages for module ID 16 from SPPNOCHandler. The singleton registers for
 * that ID when it is created. shutDown deregisters it and clears the instance, so the next
 * getInstance registers again. Data type 0 gets an ACK at once; otherwise the XML element is
 * parsed into Properties, and when ProbeStatusUpdate is "true" the region's session receives the
 * arrival time, the clock offset and the poll interval. Every path returns an ACK.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.Properties;

import org.w3c.dom.Element;

public class ProbeStatusHandler implements ModuleListener {

    private ProbeStatusHandler() {
        this.registerForResponse();
    }

    private static ProbeStatusHandler handle = null;
    
    public static synchronized ProbeStatusHandler getInstance() {
        if(handle == null) {
            handle = new ProbeStatusHandler();
        }
        return handle;
    }

    private void registerForResponse() {
        try {
            // Exceptions from registration are swallowed without a log.
            SPPNOCHandler.getInstance().registerForNotification(16, ProbeStatusHandler.this);
        } catch(Exception e) {
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        if(dataObject.getDataType() == 0) {
            return EEFrameworkUtil.sendACKResponse();
        }
        Element elt = dataObject.getElementData();
        Properties prop = XmlParseUtil.getProperties(elt);
        if( (prop.getProperty("ProbeStatusUpdate") != null) && prop.getProperty("ProbeStatusUpdate").equalsIgnoreCase("true")) {
            String regionID = prop.getProperty("RegionID");
            SPPNOCSession session = SPPNOCHandler.getInstance().getSession(regionID);
            String time = prop.getProperty("UpdatePollInterval");
            // pollInt stays 0 when UpdatePollInterval is absent or empty; a non-numeric value
            // throws NumberFormatException.
            int pollInt = 0;
            if(time!= null && !time.equalsIgnoreCase("")) {
                pollInt = Integer.parseInt(time);
            }
            String regionCurrentTime = prop.getProperty("regionCurrentTime");
            long timediff = 0;
            if(regionCurrentTime != null && !regionCurrentTime.equals("")) {
                long regTime = Long.parseLong(regionCurrentTime);
                long nocTime = System.currentTimeMillis();
                // The last update time is recorded only when the message carries
                // regionCurrentTime.
                session.setLastUpdateTime(nocTime, false);
                OpManagerLogger.EE_ERR_TRACKER.log(" DEBUG :: ProbeStatusHandler :: LastUpdateTime update for region :: " + regionID + " :: updateTime :: " + nocTime, 4);
                // The offset is truncated to whole minutes toward zero. 150000 ms becomes 2,
                // passed on as 120000 ms; a region clock 90000 ms ahead gives -1, passed on as
                // -60000.
                timediff = (nocTime - regTime)/(60 * 1000);
            }
            session.setValuesForRegionMO(timediff * 60 * 1000 , pollInt, true);
        }
        else if((prop.getProperty("ProbeStatusUpdateNormal") != null) && prop.getProperty("ProbeStatusUpdateNormal").equalsIgnoreCase("true")) {
            OpManagerLogger.DISTOUT.log("Probe Status Update received in HIGHPRIORITY_SEND_IMMEDIATE", 4);
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return 16;
    }

    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(16);
        // Clearing the instance makes the next getInstance build a new one and register again.
        handle = null;
    }
}
