/*
 * Routes incoming DataObjects to the ModuleListener registered for their notification type.
 * publish sends priority-0 objects one by one through a small on-demand scheduler. All other
 * objects are queued per region ID in a ListenerNotifier, which unpacks each batch and calls
 * processObject for every inner object. On-demand registrations with a timeout also schedule an
 * ErrorNotifier, which delivers a prebuilt error object unless a real response cancels it first.
 * When the database is down and loss prevention is enabled, the unprocessed rest of a batch goes
 * to the static pending buffer.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.diagnostics.EEDataProcessingStatHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.text.MessageFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

public class ListenerRegistration {

	/**
	 * Maps a region ID to its ListenerNotifier; an entry exists only while that notifier has data
	 * queued or running.
	 */
	private Hashtable probeList = null;
	/**
	 * Maps a notification type, stored as its decimal string, to the single listener registered
	 * for it.
	 */
	private ConcurrentHashMap listenerList = null;

	/**
	 * Timeout tasks for on-demand registrations, keyed like listenerList, so a delivered response
	 * can cancel its pending timeout.
	 */
	private Hashtable errorNotifierList = null;

	private static Scheduler listenerScheduler = null;
	private static Scheduler onDemandScheduler = null;

	private static Scheduler deregisterScheduler = null;
	/**
	 * Error object shared by every ErrorNotifier; it is built once, when the deregistration
	 * scheduler is first created.
	 */
	private static DataObject deregData = null;

	/**
	 * Receives batches that could not be processed while the database was down, tagged with
	 * priority -1.
	 */
	public static Buffer pendingDataBuffer = null;
	/**
	 * Set to true by processObject when it reports DB_DOWN; this class never resets it.
	 */
	public static volatile boolean halt_data_processing = false;
	/**
	 * Number of prioritized objects published but not yet drained, counted across all instances.
	 */
	protected static AtomicInteger bufferSize = new AtomicInteger(0);
	private Object shutDownObject = null;
	/** Minimum gap between data-loss web-client notifications per probe (ms) to avoid spamming the web client. Data loss is still always logged. */
	private static final long DATA_LOST_PUSH_DEBOUNCE_MS = 60_000;

	/**
	 * The schedulers are static, so only the first instance creates them; later instances share
	 * the same worker threads.
	 */
	public ListenerRegistration() {
		this.probeList = new Hashtable();
		this.listenerList = new ConcurrentHashMap();
		this.errorNotifierList = new Hashtable();
		this.shutDownObject= new Object();
		// One worker per regional server, so each region's notifier can run in parallel with the
		// others.
		if(ListenerRegistration.listenerScheduler == null) {
			int workers_count = RegionalServerHandler.getInstance().getRegionalServerCount();
			ListenerRegistration.listenerScheduler = Scheduler.createScheduler("Opmee_Communication",workers_count);
			ListenerRegistration.listenerScheduler.start();
		}

		if(ListenerRegistration.onDemandScheduler == null) {
			ListenerRegistration.onDemandScheduler = Scheduler.createScheduler("Opmee_OnDemandScheduler",3);
			ListenerRegistration.onDemandScheduler.start();
		}

	}

	/**
	 * Use this method to register a listener for a notification type.
	 * @param notificationType int This notification Type will be used to inform
	 * the listener about this data.
	 * @param listener ModuleListener
	 */
	public void registerForNotification(int notificationType, ModuleListener listener) throws Exception {
		try {
			String notifTypeStr = String.valueOf(notificationType);
			// A duplicate type throws; the catch below rethrows it as a plain Exception that keeps
			// only the message.
			if(this.listenerList.get(notifTypeStr) != null) {
				throw new IllegalArgumentException("Already registered for this notification Type");
			}
			this.listenerList.put(notifTypeStr,listener);
		} catch(Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Used for On Demand Request
	 * @param notificationType int
	 * @param listener ModuleListener
	 * @param timeout long
	 * @throws Exception
	 */
	public void registerForNotification(int notificationType, ModuleListener listener, long timeout) throws Exception {
		this.registerForNotification(notificationType, listener);
		this.deregisterScheduler = this.getDeregistrationScheduler();
		ErrorNotifier en = new ErrorNotifier(notificationType);
		// The timeout is in seconds: a timeout of 30 fires the ErrorNotifier 30,000 ms from now,
		// unless OnDemandListenerNotifier removes it first.
		this.deregisterScheduler.scheduleTask(en, System.currentTimeMillis() + (timeout * 1000));
		this.errorNotifierList.put(String.valueOf(notificationType), en);

	}

	/**
	 * Synchronized, so concurrent first calls build only one single-worker scheduler and one
	 * shared error object.
	 */
	private synchronized Scheduler getDeregistrationScheduler() {
		if(this.deregisterScheduler == null) {
			ListenerRegistration.deregisterScheduler = Scheduler.createScheduler("DeRegisterScheduler", 1);
			ListenerRegistration.deregisterScheduler.start();
			this.createDeregistrationElement();
		}
		return this.deregisterScheduler;
	}

	/**
	 * Wraps a single Error property in a document element, then into the DataObject that timed-out
	 * listeners receive.
	 */
	private void createDeregistrationElement() {
		Properties deregProp = new Properties();
		deregProp.put("Error", "No response from the DMS. The DMS may be down");
		Element deregEle = XmlParseUtil.createNodeFromProperties(deregProp, "Error");
		Element element = XmlParseUtil.createDocElement(deregEle);
		this.deregData = DataObjectUtil.getDataObject(element);
	}

	public boolean isNotificationTypeExist(int notificationType) {
		String notifTypeStr = String.valueOf(notificationType);
		if(this.listenerList.get(notifTypeStr) != null) {
			return true;
		}
		return false;
	}

	/**
	 * this method is used to give an alert to the listener registered for this data.
	 * @param dataObject DataObject This Object will contain the configuration data.
	 */
	public boolean publish(DataObject dataObject) {
		if(dataObject == null) {
			return false;
		}
		if(this.listenerList.size() == 0) {
			return false;
		}
		int priority = dataObject.getDataPriority();
		try {
			// Priority 0 skips the per-region queue and is handed to its listener about 10 ms
			// later, with no ordering between such objects.
			if(priority == 0) {
				OnDemandListenerNotifier th = new OnDemandListenerNotifier(dataObject);
				ListenerRegistration.onDemandScheduler.scheduleTask(th, System.currentTimeMillis()+10);
			} else {
				bufferSize.incrementAndGet();
				String probeName = dataObject.getRegionID();
				boolean flag = false;
				ListenerNotifier ln = null;
				// Appending under this lock pairs with the empty check in ListenerNotifier.run, so
				// an object can't land in a notifier that has just retired itself.
				synchronized(this) {
					ln = (ListenerNotifier)this.probeList.get(probeName);				
					if(ln == null) {
						ln = new ListenerNotifier(probeName);
						this.probeList.put(probeName, ln);	
						flag = true;
					}
					ln.setDataObject(dataObject);
				}							
				// An existing notifier that is not running is rescheduled. For example, if the
				// first object for region "A" is still being drained, a second object is only
				// appended and no extra task is scheduled.
				if(!flag && !ln.getSchedulerStatus()) {
					flag = true;
					this.probeList.put(probeName, ln);
				}	
				if(flag) {						
					ListenerRegistration.listenerScheduler.scheduleTask(ln, System.currentTimeMillis());
				}
			}
			return true;
		} catch(Exception e) {
			OpManagerLogger.DISTERR.fail("Error in publishing element to the listeners",e);
		}
		return false;
	}

	public void deRegister(int notificationType){
		String notifTypeStr = String.valueOf(notificationType);
		this.listenerList.remove(notifTypeStr);
	}

	/**
	 * Closes the pending buffer first, then drains the per-region queues, and shuts down the
	 * listeners last.
	 */
	public void shutDown(){
		try {
			if(this.pendingDataBuffer != null) {
				this.pendingDataBuffer.close();
			}

			// Polls every 100 ms. Any notifier that is not currently scheduled runs inline on this
			// thread until every region has retired.
			while(!this.probeList.isEmpty()) {
				try{
					Thread.sleep(100);
				}catch (Exception e) {
					//ignore
				}
				Enumeration e = this.probeList.elements();
				if(e != null) {
					while(e.hasMoreElements()) {
						ListenerNotifier ln = (ListenerNotifier)e.nextElement();
						if(!ln.getSchedulerStatus()) {
							ln.run();
						}
					}
				}
			}


			Enumeration en = this.listenerList.elements();
			while(en.hasMoreElements()) {
				try {
					ModuleListener listener = (ModuleListener)en.nextElement();
					listener.shutDown();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}	
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// Clearing the static schedulers makes the next constructor create fresh ones.
			this.onDemandScheduler=null;
			this.listenerScheduler=null;
		}
	}

	/**
	 * Hook checked by processObject before delivery; in this class every probe name is accepted.
	 */
	protected boolean isValidProbe(String probeName){
		return true;
				}

	/**
	 * Inner Class to notify the data to the Listener
	 */
	private class ListenerNotifier implements Runnable {

		/**
		 * Outer DataObjects, each holding a Vector of inner DataObjects, consumed in arrival
		 * order.
		 */
		private Vector dataList = null;
		private String probeName = null;
		/**
		 * True from the start of run until the notifier removes itself from probeList; publish
		 * reads it to decide whether to reschedule.
		 */
		private boolean schedulerStatus = false;

		public ListenerNotifier(String probeName) {
			dataList = new Vector();
			this.probeName = probeName;
		}

		public void setDataObject(DataObject dataObject) {
			this.dataList.add(dataObject);
		}

		public boolean getSchedulerStatus() {
			return this.schedulerStatus;
		}

		/**
		 * Drains the queue, then rechecks it under the outer lock. If publish added data in the
		 * meantime, it loops again; otherwise it removes its region entry and clears its status.
		 */
		public synchronized void run() {
			schedulerStatus = true;
			while(true) {
			while(!this.dataList.isEmpty()) {
				try {
					DataObject dataObject = (DataObject)this.dataList.remove(0);
					Vector dataObjectVec = (Vector)dataObject.getObjectData();
					// Counts down from the initial size while removing from the front, so each
					// inner object is taken exactly once.
					for(int i=dataObjectVec.size(); i > 0; i--) {
						DataObject dataObj = (DataObject) dataObjectVec.remove(0);
						String innerRegionID = dataObj.getRegionID();
						// Only inner objects whose own region ID matches this notifier's region
						// are processed; the others are logged and dropped.
						if(probeName != null && innerRegionID != null && !innerRegionID.isEmpty() && innerRegionID.equals(probeName)) {
							Properties result = ListenerRegistration.this.processObject(dataObj, probeName);
							if(result != null && "true".equals(result.getProperty("DB_DOWN"))) {
								// DB not alive - re-queue failed object and rest of this batch, then exit loop
								dataObjectVec.add(0, dataObj);
								moveDataToPending(dataObjectVec);
								break;
							}
						} else {
							OpManagerLogger.DISTERR.fail("Skipping data received for region :: " + probeName + " with payload regionID :: " + innerRegionID + " for module id " + dataObj.getNotificationType(),null);
						}
					}
				} catch(Exception e) {
					OpManagerLogger.DISTERR.fail("Error occurs in processing the data in Listener Registration",e);
				}

				// Decremented once per outer object, including one whose batch was just moved to
				// pending.
				bufferSize.decrementAndGet();
}
			// Uses the same lock as publish, so the empty check and the removal from probeList
			// happen as one step.
			synchronized(ListenerRegistration.this) {
				if(!this.dataList.isEmpty()) {
					continue;
				}
			ListenerRegistration.this.probeList.remove(this.probeName);
			this.schedulerStatus = false;
			}
			break;
			}
		}

		/**
		 * Moves the failed remainder of the current batch, plus every queued outer object, into
		 * the pending buffer.
		 */
		private void moveDataToPending(Vector dataObjectVec) {
				// Counts the current outer object plus those still queued. For example, 2 queued
				// gives 3 moved.
				int movedToPendingCount = dataList.size() + 1;
			try {
                OpManagerLogger.DISTERR.fail(
                    "DB not Alive so stopping the Process :: " + NmsUtil.isDBConnectionAlive,
                    null);
					OpManagerLogger.DISTOUT.log("moveDataToPending:start threadId=" + Thread.currentThread().getId()
							+ " probe=" + probeName + " currentBatchSize=" + dataObjectVec.size() + " queuedDataListSize=" + dataList.size(), 1);
							// The remaining inner objects are rewrapped into one DataObject tagged
							// with this region and priority -1.
							DataObject currProcessingDataObj = DataObjectUtil.getDataObject(dataObjectVec);
							currProcessingDataObj.setRegionID(probeName);
							currProcessingDataObj.setDataPriority(-1);  //This element is on rejection
				pendingDataBuffer.add(currProcessingDataObj);

				} catch (Exception exception) {
				OpManagerLogger.DISTERR.fail("Error occurred while moving data to pending :: ", exception);
					OpManagerLogger.DISTOUT.log("moveDataToPending:exception threadId=" + Thread.currentThread().getId()
							+ " probe=" + probeName + " message=" + exception.getMessage(), 1);
						}
				OpManagerLogger.DISTERR.fail("DB not Alive so adding the data to Pending files :: ThreadID " + Thread.currentThread().getId() + " :: No of Data :: " + (dataList.size() + 1),null);
			// The counter is decremented only for queued objects; run decrements it for the
			// current one after its loop breaks.
			while(!this.dataList.isEmpty()) {
					pendingDataBuffer.add((DataObject)this.dataList.remove(0));
					bufferSize.decrementAndGet();
			}
				OpManagerLogger.DISTOUT.log("moveDataToPending:complete threadId=" + Thread.currentThread().getId()
						+ " probe=" + probeName + " movedToPendingCount=" + movedToPendingCount, 1);
					}

	}

	/**
	 * Inner Class to notify the data one by one on Demand. 
	 */
	private class OnDemandListenerNotifier implements Runnable {

		private DataObject dataObject = null;

		public OnDemandListenerNotifier(DataObject dataObj) {
			this.dataObject = dataObj;
		}

		/**
		 * Looks up the listener at run time, so an object whose type was deregistered in the
		 * meantime is logged as lost.
		 */
		public void run() {			
			try {
				int notificationType = this.dataObject.getNotificationType();
				String notType = String.valueOf(notificationType);
				ModuleListener listener = (ModuleListener)ListenerRegistration.this.listenerList.get(notType);
				if(listener != null) {
					listener.setRequest(this.dataObject);
					//removing the error notifier and cancelling the execution
					ErrorNotifier en = (ErrorNotifier) ListenerRegistration.this.errorNotifierList.remove(notType);
					if(en != null) {
						ListenerRegistration.deregisterScheduler.removeTask(en);
					}
				} else {
					OpManagerLogger.DISTERR.fail("Data lost since the DMS is invalid or no listener registered.",null);
				}
			} catch(Exception e) {
				OpManagerLogger.DISTERR.fail("Error occurs in processing the data in Listener Registration",e);
			}

		}
	}

	private class ErrorNotifier implements Runnable {

		private int notification;

		public ErrorNotifier(int notificationType) {
			this.notification = notificationType;
		}

		/**
		 * Fires only if no response cancelled it first; the listener receives deregData in place
		 * of a real reply.
		 */
		public void run() {
			ModuleListener listener = (ModuleListener) ListenerRegistration.this.listenerList.get(String.valueOf(this.notification));
			if(listener != null) {
				listener.setRequest(ListenerRegistration.deregData);
				ListenerRegistration.this.errorNotifierList.remove(String.valueOf(this.notification));
			} else {
				OpManagerLogger.DISTERR.fail("Data lost since no listener registered.",null);
			}
		}

	}

	/**
	 * Appends the entity and a millisecond timestamp. For example, "worker-1" with entity "42" at
	 * 10:15:03.250 becomes "worker-1-42-10:15:03.250".
	 */
	private static void updateThreadName(String entity)	{
		LocalTime currentTime = LocalTime.now();
		DateTimeFormatter formatter	= DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
		String timeStamp = currentTime.format(formatter);
		Thread thread = Thread.currentThread();
		String threadNameNew = thread.getName();
		if(entity != null)
		{
			threadNameNew = threadNameNew + "-" + entity;
		}
		threadNameNew = threadNameNew + "-" + timeStamp;
		thread.setName(threadNameNew);
		}

	/** Last time (ms) we pushed general data-loss web-client message per probe; used to avoid spamming. */
	private static final java.util.concurrent.ConcurrentHashMap<String, Long> LASTDATALOSTPUSH = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Sends a data-loss message to the web client at most once per probe per debounce window,
	 * while callers still log every loss.
	 */
	private void sendErrorToClient(final String probeName){
		try {
			long now = System.currentTimeMillis();
			// Null probe names are all tracked under one shared key.
			String key = probeName == null ? "" : probeName;
			Long last = LASTDATALOSTPUSH.get(key);
			// With pushes at t=0 s and t=30 s, the second is skipped; a push at t=61 s is sent and
			// becomes the new timestamp.
			if(last != null && (now - last) < DATA_LOST_PUSH_DEBOUNCE_MS) {
								return;
							}
			LASTDATALOSTPUSH.put(key, now);

			Runnable r = () -> {
							String name = OpmeeHandler.getInstance().getProbeDisplayName(probeName);
				if(NmsUtil.getServerRole() == 2){
					name="OpManager Central";
						}
				DistributedNocUtil.getInstance().sendErrMsgtoClient(MessageFormat.format(NmsUtil.GetString("webclient.enterprise.data.lost"), name));
						};
			// The display-name lookup and the send run on a separate thread, so the notifier
			// thread is not held up.
			Thread sendMessage = new Thread(r);
			sendMessage.start();
					}
				 catch (Exception e) {
					e.printStackTrace();
				}
			}

	/**
	 * Returns the listener's response, an acknowledgement built from the exception message, a
	 * DB_DOWN marker, or null when the object is dropped.
	 */
	protected Properties processObject(DataObject dataObj, String probeName){
		int notificationType = dataObj.getNotificationType();
		long dataCreatedTime = dataObj.getCreatedTime();
		String notType	= String.valueOf(notificationType);
		long threadId = Thread.currentThread().getId();
		String threadName = Thread.currentThread().getName();
		String entityId = dataObj.getEntityId();
		ModuleListener listener	= (ModuleListener)listenerList.get(notType);
		long time = 0;
		Properties response = null;

		// The thread name is changed only for the duration of the listener call, to tag it with
		// the entity being processed.
		if(listener != null && isValidProbe(probeName)){
						OpManagerLogger.DISTOUT.log("processObject:start threadId=" + threadId
						+ " threadName=" + threadName
						+ " probe=" + probeName
						+ " notificationType=" + notType
						+ " entityId=" + entityId
						+ " createdTime=" + dataCreatedTime, 1);
			long startTime = System.currentTimeMillis();
			String originalThreadName = Thread.currentThread().getName();

			try {
				updateThreadName(dataObj.getEntityId());
				response = listener.setRequest(dataObj);
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail("Error occurs in processing the data in Listener Registration",e);
						OpManagerLogger.DISTOUT.log("processObject:exception threadId=" + threadId
								+ " probe=" + probeName + " notificationType=" + notType + " message=" + e.getMessage(), 1);
				// A listener failure is converted into an acknowledgement response, so the batch
				// goes on with the next object.
				response = EEFrameworkUtil.sendACKResponse(e.getMessage());
			} finally {
				// Restores the name in finally, so pooled scheduler threads don't keep growing
				// their names.
				Thread.currentThread().setName(originalThreadName);
					}

			time = (System.currentTimeMillis() - startTime);
			OpManagerLogger.DISTOUT.log("processObject:complete threadId=" + threadId
					+ " probe=" + probeName + " notificationType=" + notType
					+ " elapsedMs=" + time + " response=" + (response == null ? "null" : "non-null"), 1);

			// The statistic uses the object's creation time, not the listener's elapsed time.
			EEDataProcessingStatHandler.getInstance().addProcessingTime(probeName, dataCreatedTime);

				// The database state is checked after the call. With enableDataLossPrevention set
				// to "true" and the database down, run receives DB_DOWN and moves this object and
				// the rest of its batch to pending.
				if(!NmsUtil.isDBConnectionAlive && "true".equals(System.getProperty("enableDataLossPrevention", "false"))){
					OpManagerLogger.DISTERR.fail("DB in Disconnected so setting halt_data_processing true. ",null);
								OpManagerLogger.DISTOUT.log("processObject:db-down threadId=" + threadId
										+ " probe=" + probeName + " notificationType=" + notType
										+ " enableDataLossPrevention=true, returning DB_DOWN", 1);
					halt_data_processing=true;
					// Return response so ListenerNotifier.run() can detect DB_DOWN and move
					// this object + remaining batch back to the pending buffer.
					Properties dbDown = new Properties();
					dbDown.setProperty("DB_DOWN", "true");
					return dbDown;
			}
		}else{
			// The drop path covers both a missing listener and a rejected probe.
			sendErrorToClient(probeName);
			OpManagerLogger.DISTERR.fail("Data lost for Region "+probeName+ " since DMSname is invalid or no listener registered for module id. "+notType,null);
						OpManagerLogger.DISTOUT.log("processObject:drop threadId=" + threadId
								+ " probe=" + probeName + " notificationType=" + notType
								+ " reason=" + (listener == null ? "no-listener" : "invalid-probe"), 1);
				}

		// Dropped objects are also counted, with time 0. The DB_DOWN return above skips this
		// count.
		DataCollectionAudit.getInstance().increamentModuleDataCount(probeName, notType, time);
		
		return response;
	}
}
