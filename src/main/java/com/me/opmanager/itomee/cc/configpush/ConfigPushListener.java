/*
 * Receives config-push notifications and routes them by type. On central it registers for types 34
 * and 35; on a probe it registers for type 33 and also creates a file-backed buffer and a
 * one-thread scheduler that drains it. Type 33 requests go to ConfigPushProcessor, through the
 * buffer when one exists. Type 35 starts a baseline build on a daemon thread, and any other type
 * is treated as an ack that updates a status row by id. shutDown stops the drain loop, closes the
 * buffer, clears the singleton and deregisters every recorded type.
 */
package com.me.opmanager.itomee.cc.configpush;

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
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigPushListener implements ModuleListener {

	private Buffer buffer = null;
	private Scheduler scheduler = null;
	private boolean processingInProgress = false;
	private boolean isShutDownSignalReceived = false;
	/**
	 * Holds the last type that registered successfully, so on central it ends as 35 when both
	 * registrations work.
	 */
	private int moduleID = 0;
	private final List<Integer> registeredModuleIds = new ArrayList<Integer>();

	private static ConfigPushListener instance = null;

	/**
	 * Registration happens on every node, but the buffer and scheduler exist only on probes. On
	 * central, buffer stays null and setRequest handles requests inline.
	 */
	private ConfigPushListener() {
		if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
			initialize();
		}
		registerForNotifications();
	}

	public static synchronized ConfigPushListener getInstance() {
		if (instance == null) {
			instance = new ConfigPushListener();
		}
		return instance;
	}

	private void initialize() {
		buffer = Buffer.createBuffer(FileHandler.getFilePath("ConfigPushRequestBuffer"), 15, 0);
		scheduler = Scheduler.createScheduler("ConfigPushListenerScheduler", 1);
		scheduler.start();
		// The first drain runs one second after startup.
		schedule(1000L);
	}

	private void registerForNotifications() {
		if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
			registerOnCentral(34);
			registerOnCentral(35);
		} else if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
			try {
				NOCServerCommAPI.getInstance().registerForNotification(33, this);
				moduleID = 33;
				registeredModuleIds.add(33);
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail(
						"ConfigPushListener :: failed to register for CONFIG_PUSH_REQUEST", e);
			}
		}
	}

	private void registerOnCentral(int notificationType) {
		try {
			SPPNOCHandler.getInstance().registerForNotification(notificationType, this);
			moduleID = notificationType;
			registeredModuleIds.add(notificationType);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail(
					"ConfigPushListener :: failed to register for notification " + notificationType,
					e);
		}
	}

	/**
	 * Schedules a single run; processBufferedRequests schedules the next one in its finally block,
	 * so draining continues as a chain of one-shot tasks until shutdown.
	 */
	private void schedule(long interval) {
		scheduler.scheduleTask(new Runnable() {
			@Override
			public void run() {
				processBufferedRequests();
			}
		}, System.currentTimeMillis() + interval);
	}

	/**
	 * Drains until the buffer is empty or shutdown is signalled, skipping null items. An exception
	 * ends this round, and the remaining items wait for the next run a second later.
	 * processingInProgress is the flag shutDown waits on.
	 */
	private void processBufferedRequests() {
		try {
			processingInProgress = true;
			while (buffer != null && !buffer.isEmpty()) {
				DataObject dataObject = (DataObject) buffer.get();
				if (dataObject != null) {
					ConfigPushProcessor.getInstance().processRequest(dataObject);
				}
				if (isShutDownSignalReceived) {
					break;
				}
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail(
					"ConfigPushListener :: error while processing buffered config push requests", e);
		} finally {
			processingInProgress = false;
			if (!isShutDownSignalReceived) {
				schedule(1000L);
			}
		}
	}

	@Override
	public Properties setRequest(DataObject dataObject) {
		try {
			int notificationType = dataObject.getNotificationType();
			// On central the buffer is null, so a type 33 request there is processed synchronously
			// on the calling thread.
			if (notificationType == 33) {
				if (buffer != null) {
					buffer.add(dataObject);
				} else {
					ConfigPushProcessor.getInstance().processRequest(dataObject);
				}
			} else if (notificationType == 35) {
				// Probe asked for a baseline.
				handleBaselineRequest(dataObject);
			} else {
				// Every other type, including 34, is read as an ack.
				handleAck(dataObject);
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("ConfigPushListener :: setRequest failed", e);
		}
		return EEFrameworkUtil.sendACKResponse();
	}

	/**
	 * The regionID user property is preferred, and a blank one falls back to the object's own
	 * region id. The resulting id is used as the probe name. Each request starts its own thread,
	 * so setRequest returns without waiting for the build.
	 */
	private void handleBaselineRequest(DataObject dataObject) {
		String regionID = null;
		try {
			Properties up = dataObject.getUserProperties();
			if (up != null) {
				regionID = up.getProperty("regionID");
			}
			if (regionID == null || regionID.trim().isEmpty()) {
				regionID = dataObject.getRegionID();
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("ConfigPushListener :: failed to read regionID from baseline request", e);
		}

		if (regionID == null || regionID.trim().isEmpty()) {
			OpManagerLogger.DISTERR.fail(
					"ConfigPushListener :: baseline request without a resolvable regionID; ignoring.",
					new Exception("null regionID"));
			return;
		}
		final String probeName = regionID;
		OpManagerLogger.DISTOUT.log(
				"ConfigPushListener :: received fresh-probe baseline request from [" + probeName + "].", 1);

		// Build and push the baseline on a separate daemon thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				ConfigPushBaselineBuilder.buildAndPush(probeName);
			}
		}, "ConfigPushBaselineBuilder-" + probeName);
		t.setDaemon(true);
		t.start();
	}

	private void handleAck(DataObject dataObject) {
		try {
			Properties up = dataObject.getUserProperties();
			if (up == null) {
				return;
			}
			// A missing statusId defaults to -1 and is skipped by the check below. A non-numeric
			// value throws and is only logged.
			long statusId = Long.parseLong(up.getProperty("statusId", "-1"));
			String status = up.getProperty("status");
			String error = up.getProperty("errorMessage");
			if (statusId > 0 && status != null) {
				ConfigPushDBUtil.updateStatusById(statusId, status,
						error != null && !error.isEmpty() ? error : null);
				OpManagerLogger.DISTOUT.log(
						"ConfigPushListener :: processed probe ack statusId=" + statusId
								+ " status=" + status, 4);
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("ConfigPushListener :: failed to handle probe ack", e);
		}
	}

	public boolean resetBuffer() {
		try {
			if (buffer == null) {
				return true;
			}
			// Type 1 is treated as a BatchBuffer and any other type as a NormalBuffer; a null
			// buffer (central) counts as success.
			if (buffer.getType() == 1) {
				((BatchBuffer) buffer).resetFileCounts();
			} else {
				((NormalBuffer) buffer).resetFileCounts();
			}
			return true;
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("ConfigPushListener :: resetBuffer failed", e);
			return false;
		}
	}

	@Override
	public int getModuleID() {
		return moduleID;
	}

	@Override
	public void shutDown() {
		isShutDownSignalReceived = true;
		// Waits in 500 ms steps for an active drain to finish; an interrupt restores the flag and
		// stops waiting.
		while (processingInProgress) {
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		if (buffer != null) {
			buffer.close();
		}
		// The next getInstance call builds a fresh listener, which registers again.
		instance = null;
		try {
			// The probe flag picks which API deregisters each id. An exception stops the remaining
			// deregistrations and leaves the list uncleared.
			for (Integer id : registeredModuleIds) {
				if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
					NOCServerCommAPI.getInstance().deRegister(id);
				} else {
					SPPNOCHandler.getInstance().deRegister(id);
				}
			}
			registeredModuleIds.clear();
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("ConfigPushListener :: deRegister failed", e);
		}
	}
}
