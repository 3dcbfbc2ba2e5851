/*
 * Queues API requests arriving from the central server on probe installs and drains them on a
 * one-thread scheduler, passing each to the shared ITOMEEAPIRequestProcessor; any other incoming
 * data goes straight to that processor on the caller's thread. The first getInstance call builds
 * the listener, which on a probe creates the buffer and starts the scheduler before registering,
 * so the buffer exists by the time a notification can arrive. Each drain run schedules the next
 * one a second after it ends. shutDown sets a flag, waits for a running drain, closes the buffer,
 * clears the singleton and deregisters the module ID chosen at registration.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.extranet.utils.server.buffer.NormalBuffer;
import com.me.opmanager.itomee.apifw.ITOMEEAPIRequestProcessor;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.Properties;

public class ITOMEEAPIRequestListener implements ModuleListener{
	
	/**
	 * Created only on probe installs, under the "ApiRequestBuffer" file path; it stays null
	 * elsewhere, which is why shutDown checks it before closing.
	 */
	private Buffer buffer = null;
	private Scheduler scheduler = null;
	/**
	 * True while a drain loop runs; shutDown polls it every 500 ms before it closes the buffer.
	 */
	private boolean processingInProgress = false;
	
	ITOMEEAPIRequestProcessor apiRequestProcessor = null;
	
	private static ITOMEEAPIRequestListener instance = null;
	
	private int moduleID = 0;
	/**
	 * Once set, the drain loop stops after its current request and the finally block stops
	 * scheduling new runs.
	 */
	private boolean isShutDownSignalReceived= false;
	
	private ITOMEEAPIRequestListener() {
		if(NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
			initialize();
		}
		registerForNotifications();
		apiRequestProcessor=ITOMEEAPIRequestProcessor.getInstance();
	}
	
	private void initialize() {
		buffer= Buffer.createBuffer(FileHandler.getFilePath("ApiRequestBuffer"),15,0);
		scheduler= Scheduler.createScheduler("ITOMEEEAPIRequestListenerScheduler", 1);
		scheduler.start();
		schedule(1000L);
	}
	
	private void registerForNotifications() {
		// The central role is checked first; a server that is neither central nor probe registers
		// nothing and keeps moduleID 0.
		if(NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
			try {
				SPPNOCHandler.getInstance().registerForNotification(32, this);
				moduleID = 32;
			}catch(Exception e) {
				OpManagerLogger.DISTERR.fail("Exception while registering for ITOM_EE_API_RESPONSE notifications ", e);
			}
		}else if(NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
			try {
				NOCServerCommAPI.getInstance().registerForNotification(31, this);
				moduleID = 31;
			}catch(Exception e) {
				OpManagerLogger.DISTERR.fail("Exception while registering for ITOM_EE_API_REQUEST notifications ", e);
			}
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance; because shutDown sets
	 * instance to null, a later call builds and registers a fresh listener.
	 */
	public synchronized static ITOMEEAPIRequestListener getInstance() {
		if (instance == null) {
			instance = new ITOMEEAPIRequestListener();
		}
		return instance;
	}
	
	/**
	 * Schedules a one-shot run at an absolute time, now plus interval; since every run reschedules
	 * itself in its finally block, the result is a poll loop with a one-second gap after each
	 * drain rather than a fixed rate.
	 */
	private void schedule(long interval) {
		scheduler.scheduleTask(new Runnable() {
			
			@Override
			public void run() {
				processAPIRequests();
			}
		}, System.currentTimeMillis()+interval);
	}
	
	private void processAPIRequests() {
		DataObject dataObject = null;
		try {
			processingInProgress = true;
			// Drains until the buffer is empty and skips null entries; the shutdown flag is
			// checked after each request, so at most one more request is processed once shutdown
			// begins.
			while(!buffer.isEmpty()){
				dataObject = (DataObject) buffer.get();
				if(dataObject != null){
					apiRequestProcessor.processRequest(dataObject);
				}
				if(isShutDownSignalReceived){
					// Returning here still runs the finally block, which clears
					// processingInProgress and, because the flag is set, does not reschedule.
					return;
				}
			}
		} catch (Exception ex) {
			// An exception ends this pass; the buffer is tried again on the next run, one second
			// later.
			OpManagerLogger.DISTERR.fail("Exception while processing "+ "ITOM EE API Requests ", ex);
			System.gc();
		}finally {
			processingInProgress = false;
			if(!isShutDownSignalReceived){
				schedule(1000L);
			}
		}
	}

	@Override
	public Properties setRequest(DataObject dataObject) {
		// Only requests (data type 0 on notification 31) are queued for the scheduler; everything
		// else is handled at once. An ACK is returned either way, so the sender never learns the
		// outcome of processing.
		if(dataObject.getDataType() == 0 && dataObject.getNotificationType() == 31){
			buffer.add(dataObject);
		}else {
			apiRequestProcessor.processResponseFromProbe(dataObject);			
		}
		return EEFrameworkUtil.sendACKResponse();
	}
	
	
	/**
	 * Buffer type 1 is treated as a BatchBuffer and any other type as a NormalBuffer; any
	 * exception, including from a null buffer on a non-probe install, is logged and reported as
	 * false.
	 */
	public boolean resetBuffer() {
		try {
			if (buffer.getType() == 1) {
				((BatchBuffer) buffer).resetFileCounts();
			}
			else {
				((NormalBuffer) buffer).resetFileCounts();
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Exception in ITOMEEAPIRequestListener.resetBuffer() while resetting the buffer (type="+(buffer != null ? buffer.getType() : "null")+")",e);
			return false;
		}
		return true;
	}

	@Override
	public int getModuleID() {
		return moduleID;
	}

	@Override
	public void shutDown() {
		// The flag is set before waiting so that the drain loop stops at its next check and no
		// further run is queued.
		isShutDownSignalReceived = true;
		// An interrupt is only logged; the wait goes on until the running drain clears the flag.
		while(processingInProgress) {
			try {
				Thread.sleep(500L);
				OpManagerLogger.DISTOUT.log("Waiting for processing to complete during shutdown of ITOMEEAPIRequestListener...", 3);
			}catch(InterruptedException e) {
				OpManagerLogger.DISTERR.fail("Exception while waiting for processing to complete during shutdown ", e);
			}
		}
		if (buffer != null) {
			buffer.close();
		}
		instance = null;
		// Deregisters through the same handler that was used for registration: NOCServerCommAPI on
		// a probe, otherwise SPPNOCHandler.
		if(NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
			NOCServerCommAPI.getInstance().deRegister(moduleID);
		}else{
			SPPNOCHandler.getInstance().deRegister(moduleID);
		}
	}

}
