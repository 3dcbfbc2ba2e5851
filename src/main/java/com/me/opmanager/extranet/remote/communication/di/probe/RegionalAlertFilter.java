/*
 * Serves both as an alert and event filter and as the listener for module 2. On a server whose
 * role is 2, it forwards qualifying alerts to the central server as XML-encoded event data and
 * registers to receive the central's note changes and pickup or unpick operations on alarms. On a
 * collector server it only pushes SelfMonitoring alerts that are flagged for sync. Events and
 * alerts always pass through unchanged; forwarding is a side effect of filtering.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.server.alert.AlarmNotesHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.FilterClient;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.fault.util.FaultSettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.AlarmCacheHandler;

import java.text.MessageFormat;
import java.util.Properties;

import org.w3c.dom.Element;

public class RegionalAlertFilter implements FilterClient, ModuleListener
{

    /**
     * Registration happens at construction and only for server role 2; a failure is logged, and
     * outgoing forwarding still works without it.
     */
    public RegionalAlertFilter()
    {
       initialize();
    }
    
    private void initialize()
    {
        if (NmsUtil.getServerRole() == 2)
        {
            try
            {
                NOCServerCommAPI.getInstance().registerForNotification(2, this);
            }
            catch (Exception ex)
            {
                OpManagerLogger.DISTERR.fail("Exception while registering for Alert updates from Central Server ", ex);
            }
        }
    }

    public void init()
    {
    }

    /**
     * Only logs the entity and returns the same event, so the event stream is never altered or
     * dropped.
     */
    public Event filter(Event pEvent)
    {
        NmsLogMgr.eventAudit.log("EF - RegionalAlertForwarder executed : " + pEvent.getEntity(), 4);
        return pEvent;
    }

    /**
     * Forwarding on role 2 is further gated by DistributedProbeUtil.isAlertFilterEnabled(); every
     * branch returns the same alert object.
     */
    public Alert filter(Alert alert)
    {
        if (NmsUtil.getServerRole() == 2)
        {
            NmsLogMgr.ALERT_AUDITUSER.log("AF - RegionalAlertForwarder executed : " + alert.getEntity(), 4);
            if (DistributedProbeUtil.isAlertFilterEnabled())
            {
                boolean sendAlarmToCentral = true;
                alert.getProperties().getProperty("ALARMCODE");
                String eventType = alert.getProperties().getProperty("EVENTTYPE");

                // An alert is excluded when its category is SelfMonitoring, Group or MailServer,
                // when its event type is one of the three listed and its category is not
                // RemoteCollector, or when its entity starts with EC_PROBLEM_. matches needs the
                // whole string, so category "Group1" is not excluded, while a RemoteCollector
                // alert with event type "SelfMonitoring Alarm" is still sent.
                if(alert.getCategory().matches("SelfMonitoring|Group|MailServer")){
                   sendAlarmToCentral = false;
                }else if(eventType != null && eventType.matches("APMPlugin Communication|SelfMonitoring Alarm|Failover Service Alarm") && !alert.getCategory().equals("RemoteCollector")){
                   sendAlarmToCentral = false;
                }
                String entity=alert.getEntity();
                if((entity!=null) && (entity.startsWith("EC_PROBLEM_"))) {
                	sendAlarmToCentral=false;
                }
                
                // This check comes after the exclusions, so a SelfMonitoring alert whose event
                // carries sync_sm_alert_to_central = "true" (in any case) is sent even when its
                // entity starts with EC_PROBLEM_.
                if("SelfMonitoring".equals(alert.getCategory()) && "true".equalsIgnoreCase(alert.getEvent().getUserProperty("sync_sm_alert_to_central"))) {
                	NmsLogMgr.eventAudit.log("RegionalAlertFilter.filter() :: syncing the SM alert with entity [ "+alert.getEntity()+" ] to central server", 4);
                	sendAlarmToCentral=true;
                }
                
                if (sendAlarmToCentral)
                {
                    Event evt = alert.getEvent();
                    Properties evtProp = evt.getProperties();
                    // The alarm id is added only when it is positive, and the local id,
                    // default-rule and default-severity keys are dropped, so the central receives
                    // the alarm id and this server's region ID instead.
                    if (alert.getId() > 0) {
                    	evtProp.setProperty("alarmId", alert.getId() + ""); //NO I18N
                    }
                    evtProp.remove("id");
                    evtProp.remove("defRuleIdentifier");
                    evtProp.remove("defaultSeverity");
                    evtProp.setProperty("region", NOCServerCommAPI.getInstance().getRegionID());

                    // The properties become an "Event" element tagged with the event's runtime
                    // class name, wrapped in a document element, then packed into a DataObject.
                    Element elt = XmlParseUtil.createNodeFromProperties(evtProp, "Event");
                    elt.setAttribute("implClassName", evt.getClass().getName());
                    Element element = XmlParseUtil.createDocElement(elt);

                    DataObject dataObj = DataObjectUtil.getDataObject(element);
                    sendData(dataObj);
                }
                else
                {
                    // Every skipped alert reaches this log line, whatever its category.
                    OpManagerLogger.DISTERR.fail("SelfMonitoring event with entity :" + alert.getEntity() +  " is not pushed to CentralServer", null);
                }
            }
        }
    	else if(NFAEEUtil.getInstance().isCollectorServer()){
    		try{
    			Event event= alert.getEvent();
				if ("SelfMonitoring".equals(alert.getCategory())
						&& "true".equalsIgnoreCase(event
								.getUserProperty("sync_sm_alert_to_central"))) {
					NFAEEUtil.getInstance().pushToCS(event.getSource(),
							event.getSeverity(), event.getEntity(),
							event.getCategory(), event.getText(),
							event.getAlarmCode(), event.getDisplayName(),
							event.getEventType(), event.getTime(), false);
				}

    		}catch(Exception e){
            	OpManagerLogger.DISTERR.fail("Exception while pushing event to CS", e);

    		}
    	}
        return alert;
    }

    /**
     * Always sends on module 2; the third argument is 1 when sendEventsImmediate is set and 2
     * otherwise.
     */
    private void sendData(DataObject dataObj)
    {
        if (DistributedProbeUtil.sendEventsImmediate)
        {
            ITOMEEDataTransfer.getInstance().sendData(dataObj, 2, 1);
        }
        else
        {
            ITOMEEDataTransfer.getInstance().sendData(dataObj, 2, 2);
        }
    }

    @Override
    public int getModuleID()
    {
        return 2;
    }

    /**
     * Handles two payloads: object data (type 0) carrying note changes that are applied to the
     * local database, and element data carrying an AlarmOperation. Any uncaught exception is
     * answered with an ACK whose text is "2 :: " plus the message; otherwise a plain ACK is
     * returned.
     */
    @Override
    public Properties setRequest(DataObject dataObject)
    {
        try
        {
            if (dataObject.getDataType() == 0)
            {
                Object incomingDO = dataObject.getObjectData();
                // Operation 0 adds a DataObject, 2 runs an UpdateQuery and 4 deletes by Criteria,
                // each followed by note indexing; any other code changes nothing but is still
                // acknowledged.
                switch(dataObject.getOperationType())
                {
                    case 0:
                    {
                        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)incomingDO;
                        
                        Row notesRow = dObj.getRow("AlertNotes");
                        
                        // CYCLE_ID is set to the local alarm cache's cycle id for the note's
                        // entity, or to -1 when the entity is not cached, and the row is updated
                        // in the DataObject before the add, so the stored value is the local one.
                        if( notesRow != null ){
                        	AlarmCache alarmCache = AlarmCacheHandler.getInstance().getAlarmCache( notesRow.getString("ENTITY") );
                        	if( alarmCache != null ){
                        		notesRow.set("CYCLE_ID", alarmCache.getCycleId() );
                        	}else{
                        		notesRow.set("CYCLE_ID",-1);
                        		OpManagerLogger.DISTERR.log("Unable to set Cycle_id, since the alert is not present in alarmCache for entity : "+notesRow.getString("ENTITY"),3);
                        	}
                        	dObj.updateRow( notesRow );
                        }
                        DataAccess.add(dObj);
                        AlarmNotesHandler.getInstance().indexSyncedNotes( dObj );
                        break;
                    }
                    case 2:
                    {
                        UpdateQuery dObj = (UpdateQuery) incomingDO;
                        DataAccess.update(dObj);
                        AlarmNotesHandler.getInstance().indexSyncedNoteUpdate( dObj );
                        break;
                    }
                    case 4:
                    {
                        Criteria dObj = (Criteria)incomingDO;
                        DataAccess.delete(dObj);
                        AlarmNotesHandler.getInstance().indexSyncedNoteDelete( dObj );
                        break;
                    }

                }
                return EEFrameworkUtil.sendACKResponse();
            }
            
            Element elt = dataObject.getElementData();
            // Element data whose root is not AlarmOperation is acknowledged without any action.
            if (elt.getNodeName().equals("AlarmOperation"))
            {
                Properties prop = XmlParseUtil.getProperties(elt);
                String entity = prop.getProperty("entity");
                String operation = prop.getProperty("operation");
                prop.getProperty("notes");
                String userName = prop.getProperty("userName");
                
                AlertAPI api = (AlertAPI)NmsUtil.getAPI("AlertAPI");
                Alert alert = null;
                try {
                	// A checkout that throws is logged and acknowledged, and a null result is
                	// acknowledged too; in both cases no operation is applied.
                	alert = api.checkOutIfAvailable(entity);
                } catch(Exception ex) {
                	OpManagerLogger.DISTERR.fail(NmsUtil.GetString("Unable to checkout alert whose entity is "+entity),ex);
                	try	{
                        if (alert != null)
                        {
                        	api.unlock(alert);
                        }
                	} catch(Exception ex2 ) {
                		ex2.printStackTrace();
                	}
                	
                	return EEFrameworkUtil.sendACKResponse();
                }
      
                if (alert == null) {
                	return EEFrameworkUtil.sendACKResponse();
                }
                
                String errMsg = null;
                
                try	{
                    // Code 39 (pickup) sets who from the request and copies ACKBY and ACKAT only
                    // when the alert is not yet acknowledged locally (ackBy -1) and ACKBY is
                    // present, with a missing ACKAT becoming -1. Code 40 (unpick) sets who to
                    // "Unacknowledge". Both update the alert as "rmiuser", honouring the
                    // updateAlarmWhenAcknowledged setting.
                    switch (Integer.parseInt(operation)) {
                        case 39:
                        {
                        	errMsg = "Error when processing pickup alert operation from central server for the entity : {0} by {1} ";
                        	alert.setWho(prop.getProperty("who"));
                        	if(alert.getAckBy() == -1L && prop.getProperty("ACKBY") != null) { 
                            	alert.setAckBy(Long.parseLong(prop.getProperty("ACKBY","-1")));
                            	alert.setAckAt(Long.parseLong(prop.getProperty("ACKAT","-1")));
                            }
                            EventMgr.getFaultMgr().updateAlert(alert, "rmiuser", true, FaultSettingsHandler.getInstance().getBooleanProperty("updateAlarmWhenAcknowledged"));
                            break;
                        }   
                        case 40:
                        {
                        	errMsg = "Error when processing unpick alert operation from central server for the entity : {0} by {1} ";
                        	alert.setWho("Unacknowledge");
                            EventMgr.getFaultMgr().updateAlert(alert, "rmiuser", true, FaultSettingsHandler.getInstance().getBooleanProperty("updateAlarmWhenAcknowledged"));
                            break;
                        }    
                    }
                	
                } catch(Exception e) {
                	OpManagerLogger.DISTERR.fail(MessageFormat.format(NmsUtil.GetString(errMsg), new String[] {entity, userName }), e);
                } finally {
                    // The finally block unlocks the checked-out alert on every path after a
                    // successful checkout, including codes other than 39 and 40.
                    try {
                		api.unlock(alert);
                	} catch (Exception ex ) {
                		ex.printStackTrace();
                	}
                }
            }
        
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return EEFrameworkUtil.sendACKResponse("2 :: "+ex.getMessage());
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public void shutDown()
    {
    }
}
