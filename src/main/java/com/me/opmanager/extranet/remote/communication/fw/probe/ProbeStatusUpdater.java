/*
 * Sends this region's status to the central server on a schedule, as a single instance with one
 * scheduler thread. Creating the instance sets the update interval and schedules the first run
 * five seconds later. Each run sends a status message, then schedules the next run.
 * `createStatusRequest` builds the XML payload that `run` sends. `shutDown` stops the scheduler
 * and clears the instance, so the next `getInstance` builds a fresh updater and scheduler.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.w3c.dom.Element;

public class ProbeStatusUpdater implements Runnable
{
    /**
     * Counts runs since the last normal status send; `run` resets it to 0 when it reaches 30.
     */
    private int counter = 0;
    /**
     * Seconds between runs; `initialize` overwrites the default, and `setStatusUpdateTime` can
     * change it later.
     */
    private int statusUpdateTime = 60;//60sec     
    private boolean shutdown = false;
    
    Scheduler scheduler = null;
    private static ProbeStatusUpdater statusUpdater = null;

    private ProbeStatusUpdater()
    {
        initialize();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and so only one
     * scheduler.
     */
    public static synchronized ProbeStatusUpdater getInstance()
    {
        /*
         * This will be used for periodic probe status update from the local machine to the central server
         */
        if (statusUpdater == null)
        {
            statusUpdater = new ProbeStatusUpdater();
        }
        return statusUpdater;
    }
    
    private void initialize()
    {
        // If the configured interval differs from the default, use it; otherwise read it from the
        // DB. For example, a configured 120 gives 120, while a configured 60 falls through to the
        // Region row's POLLINTERVAL.
        statusUpdateTime =  (statusUpdateTime!=NmsWrapperUtil.getProbeStatusUpdateInterval())?NmsWrapperUtil.getProbeStatusUpdateInterval():getStatusPollIntervalFromDB();
                    
        try
        {
            scheduler = Scheduler.createScheduler("probeStatusUpdater", 1);
            scheduler.start();
            // Only the first run is scheduled here; every later run is scheduled by `run` itself.
            scheduler.scheduleTask(this, System.currentTimeMillis()+5000);
            OpManagerLogger.DISTOUT.log("Probe Status Updater Thread intiated", 1);
        }
        catch (Exception ex)
        {
            OpManagerLogger.DISTERR.fail("ProbeStatusUpdater :: Error occured while initializing :: " + ex.getMessage(), ex );
        }      
    }
    
     /**
      * Returns POLLINTERVAL from the first Region row; keeps 60 when there is no row or the query
      * fails.
      */
     private int getStatusPollIntervalFromDB() 
     {
        int statusPollInterval = 60; // 60sec
        ResultSet rs = null;
        String query = "select POLLINTERVAL from ManagedObject where type = 'Region';";
        try (PreparedStatement preparedStatement = NmsUtil.relapi.getConnection().prepareStatement(query)) {
            rs = preparedStatement.executeQuery();
            if (rs.next()) {
                // The cast needs an integer column value; any other type throws, is caught and
                // logged, and 60 is kept.
                statusPollInterval = (Integer) rs.getObject("POLLINTERVAL");
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("ProbeStatusUpdater :: Unable to update the status poll interval in the DB :: " + e.getMessage(), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("ProbeStatusUpdater :: Unable to close the statement/Resultset :: " + e.getMessage(), e);
            }
        }
        return statusPollInterval;
    }
    
    @Override
    public void run()
    {
        // A run sends the status message with flag true; only a successful send refreshes the
        // region's last-update time.
        boolean centralCallSuccess = ITOMEEDataTransfer.getInstance().sendData(createStatusRequest(true), 16, 0);
        if(centralCallSuccess)
        {
            OpManagerLogger.DISTOUT.log("Region last contact time updated",4);
            DistributedProbeUtil.setLastUpdateTimeOfRegion();
        }
        
        counter ++;
        // Every 30th run also sends the "normal" status message; at the 60-second default this is
        // about every 30 minutes.
        if (counter >= 30)
        {
            counter = 0;
            ITOMEEDataTransfer.getInstance().sendData(createStatusRequest(false), 16, 1);
        }
        // The interval is read again on every run, so `setStatusUpdateTime` takes effect from the
        // next schedule.
        scheduler.scheduleTask(this, System.currentTimeMillis()+statusUpdateTime*1000);
    }
   
    
    /**
     * `true` selects the ProbeStatusUpdate flag and `false` selects ProbeStatusUpdateNormal. Both
     * carry the region ID, the current interval and the local clock in milliseconds, wrapped in a
     * "Status" element.
     */
    private DataObject createStatusRequest(boolean type)
    {
        Properties prop = new Properties();
        prop.put("RegionID", NOCServerCommAPI.getInstance().getRegionID());// No I18N

         if(type)
        {
            prop.put("ProbeStatusUpdate", "true");//No I18N
        }
        else
        {
            prop.put("ProbeStatusUpdateNormal", "true");//No I18N
        }
        prop.put("UpdatePollInterval", Integer.toString(statusUpdateTime));
        prop.put("regionCurrentTime",String.valueOf(System.currentTimeMillis()));
        Element  sendElt  = XmlParseUtil.createNodeFromProperties(prop, "Status");
        
        Element element = XmlParseUtil.createDocElement(sendElt);
        return DataObjectUtil.getDataObject(element);
    }    
   
  /**
   * Also changes the UpdatePollInterval value sent in later messages.
   */
  public void setStatusUpdateTime(int interval)
  {
      statusUpdateTime = interval;
  }
  public void shutDown()
  {
      shutdown = true;
      try
      {
          if(scheduler!=null)
          {
              scheduler.stopThis();
              scheduler.cleanUp();
          }
      }
      catch(Exception e){}
      // Clearing the singleton lets `getInstance` create a new updater with its own scheduler.
      statusUpdater = null;
  }
}
