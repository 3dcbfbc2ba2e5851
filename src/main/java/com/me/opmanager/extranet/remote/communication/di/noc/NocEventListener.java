/*
 * Receives event and alarm messages from probe servers on module ID 2 and feeds them into the
 * central event manager. setRequest turns each message into an Event, or keeps a notes payload as
 * it is, adds it to a disk-backed buffer and acknowledges at once. A single-thread scheduler later
 * drains the buffer in processEvents, which hands events to the event manager and applies notes
 * changes to the database, then schedules itself again. initBuffer must run before messages
 * arrive, since setRequest and processEvents both use the buffer and scheduler it creates.
 * shutDown stops the drain loop, waits for it, closes the buffer and deregisters.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.alert.AlarmNotesHandler;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.NotificationSentLogs;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.fault.util.FaultSettingsHandler;
import com.manageengine.opmanager.upgrade.PPMStartUpMigrationHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.extranet.utils.server.buffer.NormalBuffer;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.AlarmCacheHandler;

import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.Element;

public class NocEventListener implements ModuleListener {

	private Buffer buffer = null;
	private Scheduler scheduler = null;
	/**
	 * True while processEvents is draining the buffer; shutDown polls it.
	 */
	private boolean processing = false;
	private boolean shutDownSignal = false;

	public NocEventListener() {
		this.initialize();
		
	}


	/**
	 * The first drain runs one second after the buffer is created.
	 */
	public void initBuffer() {
		buffer = Buffer.createBuffer(FileHandler.getFilePath("events"), 50, 0);
		
		scheduler  =  Scheduler.createScheduler("EventProcessingListener", 1);		
		scheduler.start();
		this.schedule(1000);
	}
	public static NocEventListener handle=null;
	/**
	 * Synchronized, so concurrent first calls create and register only one listener.
	 */
	public static synchronized NocEventListener getInstance() {
		if(handle==null) {
			handle = new NocEventListener();
		}
		return handle;
	}

	public void initialize() {
		try {
			SPPNOCHandler.getInstance().registerForNotification(2, this);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}


	public Properties setRequest(DataObject dataObject) {

		try {

			// Alert ID updates from migration are applied at once rather than buffered; a missing
			// MigrationCompleted property parses as false.
			if( dataObject.getNotificationType() == 2 && dataObject.getUserProperties()!=null && "ALERT_ID_UPDATE".equals(dataObject.getUserProperties().getProperty("Operation"))){
				Long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(dataObject.getRegionID());
				Boolean migStatus = dataObject.getUserProperties() != null ? Boolean.parseBoolean(dataObject.getUserProperties().getProperty("MigrationCompleted")) : false;
				HashMap alertMap = (HashMap)(dataObject.getObjectData());
				PPMStartUpMigrationHandler.getInstance().updateAlarmIdInCentral(alertMap,probeID,migStatus);
				return EEFrameworkUtil.sendACKResponse();
			}

			// Data type 0 payloads are buffered as received and later go to processNotes, since
			// they are not Events.
			if( dataObject.getDataType() == 0) {
				buffer.add(dataObject);
				return EEFrameworkUtil.sendACKResponse();
			}

			Element elt = dataObject.getElementData();

			if(elt.getNodeName().equals("AlarmOperation")) {
				Properties prop = XmlParseUtil.getProperties(elt);
				prop.getProperty("region");

				String entity=prop.getProperty("entity");

				prop.getProperty("userName");
				Event evt = new InputEvent();
				// The probe-side id is removed so it is not set on the central event.
				prop.remove("id");
				evt.setProperties(prop);
				int operation = Integer.parseInt(prop.getProperty("operation"));
				boolean isnotifyManualClearInProbe = prop.getProperty("isnotifyManualClearInProbe")!=null;
				// UserAction is set in every case except one: the notifyManualClearAlarms setting
				// is on, the operation is 37 and the probe sent isnotifyManualClearInProbe. In
				// that case the event carries no user action.
				if(!FaultSettingsHandler.getInstance().getBooleanProperty("notifyManualClearAlarms") || operation != 37 || !isnotifyManualClearInProbe){
					evt.setUserProperty("UserAction", prop.getProperty("operation"));
				}
				
				// For operations 37 and 38 the entity's notification-sent log is cleared, but with
				// notifyManualClearAlarms on only 38 clears it.
				if (operation == 38 || operation == 37) {
					OpManagerLogger.DISTOUT.log("NocEventListener setRequest AlarmOperation for event : "+evt+" handling for NotificationTriggeredDetails",4);
					if(FaultSettingsHandler.getInstance().getBooleanProperty("notifyManualClearAlarms")){
						if(operation==38){
							NotificationSentLogs.getInstance().removeFromNotificationSentLog(entity);
						}
					}else {
						NotificationSentLogs.getInstance().removeFromNotificationSentLog(entity);
					}
				}

				OpManagerLogger.DISTOUT.log("NocEventListener setRequest AlarmOperation for event : "+evt,4);

				DataObject dObj = new DataObject();
				dObj.setObjectData(evt);

				buffer.add(dObj);
				return EEFrameworkUtil.sendACKResponse();
			} else {
				String classNm = elt.getAttribute("implClassName");
				Properties prop = XmlParseUtil.getProperties(elt);
				String source = prop.getProperty("source");
				if (source != null) {

					// Events for a source already deleted on the central side are acknowledged
					// with code 18 and not buffered.
					if(NocTopoListener.getInstance().isManagedObjectDeleted(source)){
						OpManagerLogger.DISTERR.fail("Source : "+source+" deleted. Hence event not added", null);
						return EEFrameworkUtil.sendACKResponse("18 :: Source : "+source+" deleted. Hence event not added");
					}
				}
				try {
					String region = (String)prop.remove("region");
					SPPNOCSession session = SPPNOCHandler.getInstance().getSession(region);
					long timeDiff = 0;
					// With no session for the region, the time difference stays 0 and the event
					// time is unchanged.
					if(session != null ) {
						timeDiff = session.getTimeDiff();
					}
					// The class is loaded without initializing it and is checked against Event
					// before an instance is made, so a non-Event class name ends in the "2 ::"
					// error acknowledgement.
					Class<?> eventClass = Class.forName(classNm, false, NocEventListener.class.getClassLoader());
					if (!Event.class.isAssignableFrom(eventClass)) {
						throw new IllegalArgumentException("Class " + classNm + " is not an Event");
					}
					Event event = (Event)eventClass.newInstance();
					event.setProperties(prop);
					String prevSeverity = event.getUserProperty("previousSeverity");
					if(prevSeverity!=null){
						event.removeUserProperty("previousSeverity");
						// A previousSeverity of -1 drops the event in two cases: the entity's
						// current severity equals the new one, or the entity has severity -1 and
						// the new severity is 5. The probe still gets a success acknowledgement.
						if(prevSeverity.equals("-1")){
							int severity = NmsWrapperUtil.getSeverityForEntity(event.getEntity());
							int currentSeverity = event.getSeverity();
							if(severity==-1 && currentSeverity==5){
								return EEFrameworkUtil.sendACKResponse();
							}else if(severity==currentSeverity){
								return EEFrameworkUtil.sendACKResponse();
							}
						}
					}
					// Shifts the probe's timestamp by the session's time difference; a difference
					// of 2000 moves the time 2000 later.
					event.setTime(event.getTime() + timeDiff);
					OpManagerLogger.DISTOUT.log("NocEventListener setRequest called for event : "+event,4);
					
					DataObject dObj = new DataObject();
					dObj.setObjectData(event);
					
					buffer.add(dObj);
					// The region's event count is audited only when the event has an EVENTTYPE
					// property.
					String tempEvtType = event.getProperties().getProperty("EVENTTYPE");
					if(tempEvtType!= null){
						DataCollectionAudit.getInstance().incrementEventMap(tempEvtType, region);
					}
				} catch(Exception exp) {
					exp.printStackTrace();
					return EEFrameworkUtil.sendACKResponse("2 :: "+exp.getMessage());
				}
				return EEFrameworkUtil.sendACKResponse();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			return EEFrameworkUtil.sendACKResponse("2 :: "+ex.getMessage());
		}
	}


	private void processEvents() {
		try {


			processing = true;
			// Drains until the buffer is empty, or until shutDownSignal is seen after an item.
			while(!buffer.isEmpty()) {
				try {
					DataObject dataObject = (DataObject)buffer.get();
					// Events are marked external before being handed to the event manager; any
					// other payload is a notes change.
					if( dataObject.getObjectData() instanceof Event ) {
						Event event = (Event)dataObject.getObjectData();
						event.setUserProperty("externalEvent", "true");
						EventMgr.emgr.addEvent(event);
					} else {
						this.processNotes(dataObject);
					}
					if( shutDownSignal ) {
						break;
					}
				} catch(Exception e) {
					
					// The failing item is dropped and the loop goes on with the next one.
					System.gc();
				}
			}
		} catch(Exception e) {
		}
		processing = false;

		// Each run schedules the next one 100 ms later, so draining repeats until shutdown.
		if(!shutDownSignal) {
			this.schedule(100);
		}

	}
	
	private void processNotes(DataObject dataObject){
		try{
			Object incomingDO = dataObject.getObjectData();
			// Properties payloads are ignored.
			if(incomingDO instanceof Properties){
				return;
			}
			// Operation type 0 inserts a notes DataObject, 2 runs an UpdateQuery and 4 deletes by
			// Criteria, each followed by the matching search-index sync; other types do nothing.
			switch(dataObject.getOperationType()){
			case 0:
				com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)incomingDO;
				Row notesRow = dObj.getRow("AlertNotes");
				AlarmCache alarmCache = AlarmCacheHandler.getInstance().getAlarmCache(notesRow.getString("ENTITY"));
				// The note is tied to the alarm's current cycle; when the entity has no cached
				// alarm, CYCLE_ID is set to -1.
				if(alarmCache!=null){
					notesRow.set("CYCLE_ID", alarmCache.getCycleId());
				}else{
					notesRow.set("CYCLE_ID", -1);
					OpManagerLogger.DISTERR.log("Unable to set Cycle_id, since the alert is not present in alarmCache for entity : "+notesRow.getString("ENTITY"), 3);
				}
				dObj.updateRow(notesRow);
				DataAccess.add(dObj);
				AlarmNotesHandler.getInstance().indexSyncedNotes(dObj);
				break;
				
			case 2:
				UpdateQuery dObj1 = (UpdateQuery)incomingDO;
				DataAccess.update(dObj1);
				AlarmNotesHandler.getInstance().indexSyncedNoteUpdate(dObj1);
				break;
				
			case 4:
				Criteria dObj2 = (Criteria)incomingDO;
				DataAccess.delete(dObj2);
				AlarmNotesHandler.getInstance().indexSyncedNoteDelete(dObj2);
				break;
			default:
				break;
			}
				
		}catch(Exception ex){
			OpManagerLogger.DISTERR.fail("Error while processing notes in central...", null);
			ex.printStackTrace();
		}
	}

	private void schedule(long interval) {

			scheduler.scheduleTask(new Runnable() {
			public void run() {
				processEvents();

			}}, System.currentTimeMillis() +interval
		);

	}


	public boolean resetBuffer(){

		try {
			// Type 1 is handled as a batch buffer and any other type as a normal buffer. The
			// method returns true even when the reset fails.
			if(buffer.getType()== 1) {
				((BatchBuffer)buffer).resetFileCounts();
			}
			else {
				((NormalBuffer)buffer).resetFileCounts();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	public int getModuleID()  {
		return 2;
	}


	public void shutDown() {
		shutDownSignal = true;
		// Waits in 500 ms steps for a running drain to finish before closing the buffer it reads.
		while (processing) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
		buffer.close();
		SPPNOCHandler.getInstance().deRegister(2);
		
		// Clearing the singleton lets the next getInstance build and register a new listener.
		handle=null;
	}

}
