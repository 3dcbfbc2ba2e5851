/*
 * Checks probe objects from the topology database and sets each probe's status from how long ago
 * its session was last updated. On a change it raises or clears a probe communication event, sends
 * mail, updates caches and saves the object. collectData handles a batch of probe names, and
 * generateProbedownAlert handles one probe reported down. Both check out the object, run
 * checkProbeStatus, unlock in finally, and then consume the two flags that checkProbeStatus sets.
 * isCountDifferent triggers a connection-status push to clients and probeListDirty triggers a
 * client data refresh. downProbeList holds probes forced down, and it blocks their next up status
 * until removeRegion removes the name.
 */
package com.me.opmanager.extranet.remote.topo.server.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.RMEUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class RegionalServerTester
  implements ProtocolProvider
{
  /**
   * Shared with checkProbeStatus, which saves the updated object through it; it is reassigned on
   * every call.
   */
  private TopoAPI api = null;
  /**
   * Stays set across all probes of one call once any status differs, and is reset only when the
   * push is sent.
   */
  private boolean isCountDifferent = false;
  private boolean probeListDirty = false;//To refresh Probe Tab if any probe status changed
  
  // Contains the DownProbeList
  public static List<String> downProbeList = Collections.synchronizedList(new ArrayList<>());
 
  public void collectData(Vector probeData)
  {
    for (int i = 0; i < probeData.size(); ++i) {
      String probeName = (String)probeData.elementAt(i);
      this.api = ((TopoAPI)NmsUtil.getAPI("TopoAPI"));
      RegionalServerInfo regionalObj = null;
      try
      {
        // The finally block unlocks the object even when the continue below skips it. If checkOut
        // returns null, checkProbeStatus throws on its first call, and the catch logs this and
        // moves on to the next probe.
        regionalObj = (RegionalServerInfo)this.api.checkOut(probeName);
        // unmanaged probes are skipped on an MSP central
        if (NmsUtil.isMSPCentral && regionalObj != null && !regionalObj.getManaged()) {
          continue;
        }
        this.checkProbeStatus(regionalObj, false);
      } catch (Exception e) {
        OpManagerLogger.DISTERR.fail("RegionalServerTester :: Issue occured while collecting the data :: " + e.getMessage(), e);
        // A failing probe is skipped and the rest of the batch is still checked.
        continue;
        } finally {
        try {
          this.api.unlock(regionalObj); } catch (RemoteException e) {
          OpManagerLogger.DISTERR.fail("RegionalServerTester :: Issue occured while unlocking the object :: " + e.getMessage(), e);
        }
      }
    }

    // A single push covers the whole batch, however many probes changed.
    if (this.isCountDifferent) {
      this.isCountDifferent = false;
      try {
        DistributedNocUtil.getInstance().sendConnectionStatustoClient();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (this.probeListDirty) {//To refresh Probe Tab if any probe status changed
      this.probeListDirty = false;
      OpmeeHandler.getInstance().doRefreshClientData();
    }
  }

  /**
   * Same flow as collectData for one region. The return in the catch skips the flag handling
   * below, so flags already set stay set until a later call consumes them.
   */
  protected void generateProbedownAlert(String region)
  {
    this.api = ((TopoAPI)NmsUtil.getAPI("TopoAPI"));
    RegionalServerInfo regionalObj = null;
    try
    {
      regionalObj = (RegionalServerInfo)this.api.checkOut(region);

      // unmanaged probes are skipped on an MSP central
      if (NmsUtil.isMSPCentral && regionalObj != null && !regionalObj.getManaged()) {
        return;
      }
      this.checkProbeStatus(regionalObj, true);//Generate ProbeDown Alert
    }
    catch (Exception e) {
      OpManagerLogger.DISTERR.fail("RegionalServerTester :: Issue occured while generating the communication lost alert :: " + e.getMessage(), e);
      return;
    }
    finally
    {
      try
      {
        this.api.unlock(regionalObj);
      } catch (RemoteException e) {
        OpManagerLogger.DISTERR.fail("RegionalServerTester :: Issue occured while unlocking the object :: " + e.getMessage(), e);
      }
    }
    if (this.isCountDifferent) {
      this.isCountDifferent = false;
      try {
        DistributedNocUtil.getInstance().sendConnectionStatustoClient();
      }
      catch (Exception e) {
        OpManagerLogger.DISTERR.fail("RegionalServerTester :: Issue occured while updating the connection to the client :: " + e.getMessage(), e);
      }
    }
    if (this.probeListDirty) {//To refresh Probe Tab if any probe status changed
      this.probeListDirty = false;
      OpmeeHandler.getInstance().doRefreshClientData();
    }
  }
  
  protected void removeRegion(String region)
  {
      OpManagerLogger.EE_ERR_TRACKER.log(" DEBUG :: RegionalServerTester :: Going to remove the region from the list :: List values :: " + downProbeList + " :: " + region, 4);
      // List.remove(Object) drops only the first occurrence, so a name added more than once stays
      // until each copy is removed.
      if(downProbeList.contains(region))
      {
          downProbeList.remove(region);
      }    
  }

  
  //isServerDown :: when true, a probe that still looks up is marked down directly
  //If false we determine whether to Generate Probe Down Alert by checking the LastConnectedTime against two times the Poll Interval
    private void checkProbeStatus(RegionalServerInfo regionalObj, Boolean isServerDown) {
        
        // The session's last update time is the only input to the computed status; the stored
        // status is used just to detect a change.
        String name = regionalObj.getName();
        String displayName = regionalObj.getDisplayName();
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        SPPNOCSession session = handler.getSession(name);
        long updateTime = session.getLastUpdateTime();
        long currentTime = System.currentTimeMillis();

        OpManagerLogger.EE_ERR_TRACKER.log(" DEBUG :: RegionalServerTester :: Collect data called for region :: " + name + " :: updateTime :: " + updateTime + " :: currentTime :: " + currentTime, 4);
        // Seconds since the last update. For example, with a poll interval of 60, a gap of 100 s
        // gives 5 and a gap of 130 s gives 1.
        int updatedTimeDiff = (int) ((currentTime - updateTime) / 1000L);
        int previousStatus = regionalObj.getStatus();
        int status = this.getStatusOfRegional(regionalObj.getPollInterval(), updatedTimeDiff);

        // A probe forced down and listed in downProbeList is kept down even though its updates
        // look recent again, and nothing is changed or saved.
        if(previousStatus == 1 && status == 5 && downProbeList.contains(name))
        {
            OpManagerLogger.EE_ERR_TRACKER.log(" DEBUG :: RegionalServerTester :: Probe is already down and again the lost status is clear but the list contains the probename :: " + name, 4);
            return;
        }

        // A report that the probe is down overrides a recent update: status becomes 1 and the name
        // is recorded so that later polls cannot flip it back up.
        if(status == 5 && isServerDown)
        {
            OpManagerLogger.EE_ERR_TRACKER.log(" DEBUG :: RegionalServerTester :: Probe is down and failoverhelperservlet notified for :: " + name, 4);
            status = 1;
            downProbeList.add(name);
            OpManagerLogger.EE_ERR_TRACKER.log(" DEBUG :: RegionalServerTester :: Region added to the list :: " + name + " :: list of probes are in the list :: " + downProbeList, 4);
        }

        boolean isStatusDiff = DistributedNocUtil.getInstance().changeStatus(status, name);
        // Once true, the flag stays true; a false result from changeStatus never clears it.
        this.isCountDifferent = (this.isCountDifferent ? true : isStatusDiff);
        boolean statusUpdateOccurred = false;//After StatusChange,Refresh Client Data
        
        // When the stored status is 4, only a computed status of 1 reaches this branch. It just
        // sets the cache to false, with no event or mail, and the stored status is not saved, so
        // it stays 4.
        if (previousStatus == 4 && status != 5) {
            OpmeeHandler.getInstance().updateProbeStatusCache(name, false);
            statusUpdateOccurred = true;
        }
        else if ((status != previousStatus) || checkForAlertTrigger(name, status)) {

            OpManagerLogger.EE_ERR_TRACKER.log(" DEBUG :: RegionalServerTester :: Probe status diff found going to change the status as :: " + status + " :: for probe :: " + name, 4);
            this.isCountDifferent = true;
            Event evt = new Event();
            evt.setSource(name);
            evt.setDisplayName(displayName);
            evt.setCategory("Probe");
            evt.setEntity(name);
            // Status 5 clears the alarm with code PROBE_UP_<name>; status 1 raises
            // PROBE_DOWN_<name> at default severity.
            if (status == 5) {
                OpManagerLogger.EE_ERR_TRACKER.log("DEBUG :: RegionalServerTester :: Communication alert cleared :: Region :: " + name, 4);
                evt.setText(NmsUtil.GetString("Communication with the Central Server has been restored"));
                evt.setEventType("Probe Communication");
                evt.setAlarmCode("PROBE_UP_" + name);
                evt.setClearSeverity();
                RegionalServerHandler.getInstance().updateProbeState(OpmeeHandler.getInstance().getCustomerIDVsProbeName(name), name, "Success");
                OpmeeHandler.getInstance().updateProbeStatusCache(name, status);
            } else {
                RMEUtil.getFormatedTimeString(updatedTimeDiff - regionalObj.getPollInterval());
                evt.setText(MessageFormat.format(NmsUtil.GetString("webclient.central.communicationlost"), new Object[]{new  Date(session.getLastUpdateTime())}));
                evt.setEventType("Probe Communication");
                evt.setAlarmCode("PROBE_DOWN_" + name);
                evt.setDefaultSeverity();
                RegionalServerHandler.getInstance().updateProbeState(OpmeeHandler.getInstance().getCustomerIDVsProbeName(name), name, "Probe down");
                OpmeeHandler.getInstance().updateProbeStatusCache(name, status);
            }

            try {
                // Suppression skips both the event and the mail, but the status is still saved and
                // the caches are already updated.
                if (!EESettingsHandler.getInstance().isEECommunicationAlarmInSuppression()) {

                    // The up or down choice is read back from the alarm code; mail gets 0 for up
                    // and 1 for down.
                    boolean isRunning = evt.getAlarmCode().contains("PROBE_UP");
                    EventMgr.emgr.addEvent(evt);
                    if (isRunning) {
                        DistributedProbeUtil.sendMail(name, regionalObj.getDisplayName(), updateTime, 0, -1, -1);
                    } else {
                        DistributedProbeUtil.sendMail(name, regionalObj.getDisplayName(), updateTime, 1, -1, -1);
                    }
                } else {
                    OpManagerLogger.DISTOUT.log("RegionalServerTester : Communication Alarms & Mail Suppressed for probeName " +
                            name + " displayName " + displayName, 3);
                }
            } catch (Exception e) {
                // A failure in the event or mail step is logged and does not stop the status save
                // below.
                OpManagerLogger.DISTERR.fail("Exception while adding event for DMS obj" + e.getMessage(), null);
            }

            try {
                // The save happens last, and statusUpdateOccurred is set even if the save throws.
                regionalObj.setStatus(status);
                this.api.updateObject(regionalObj, true, true);
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Exception while updating probe status from RS tester for probe : " + name, e);
            }
           statusUpdateOccurred = true;
        }
        if (statusUpdateOccurred) {//To refresh Probe Tab if any probe status changed
            this.probeListDirty = true;
        }
    }

    /**
     * The comparison is strict: with a poll interval of 60, a gap of 119 s gives 5 and 120 s gives
     * 1.
     */
    private int getStatusOfRegional(int pollInterval, long updatedTimeDiff) {
        if (updatedTimeDiff < 2 * pollInterval) {
            return 5;// Up status while the last update is within twice the poll time - so that there wont be false CommLost Alerts
        }
        return 1;
    }

    /**
     * Returns true only when communication alarms are not suppressed, an alert exists for the
     * entity, and its severity differs from the status value. The severity is compared directly
     * with the status codes 1 and 5. Any exception gives false.
     */
    private boolean checkForAlertTrigger(String entity, int currentStatus) {
        try {
            if(EESettingsHandler.getInstance().isEECommunicationAlarmInSuppression()){
                return false;
            }
            AlertAPI alertAPI = (AlertAPI)NmsUtil.getAPI("AlertAPI");
            Alert alert = alertAPI.getAlert(entity);
            if (alert == null) {
                return false;
            }

            int alertStatus = alert.getSeverity();
            if (alertStatus == currentStatus) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
