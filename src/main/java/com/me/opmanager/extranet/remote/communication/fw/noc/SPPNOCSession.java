/*
 * Keeps one region's outgoing DataObjects in a disk-backed buffer and lets a consumer thread wait
 * for them and read them back in batches. The constructor creates the region's communication and
 * file-data directories, sizes the buffer, reads the read and write intervals and the time
 * difference from the region's topology record, and queues the names of files already in the
 * file-data directory. sendDataToPeer adds data to the buffer and wakes any thread blocked in
 * waitForData through the shared lock. getStoredData then takes the next batch, unless a
 * build-number mismatch has been flagged. Time values are held in memory and written back to
 * topology or to the update-time store.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectBuffer;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

public class SPPNOCSession extends ListenerRegistration {

	String regionID = null;
	private long timediff = 0;
	private int pollInterval = 300;
	private long lastUpdateTime = 0;
	private long readInterval = 5;
	private long writeInterval = 300;
	/**
	 * Monitor shared by sendDataToPeer, shutDown and waitForData; notifyAll on it ends a waiter's
	 * 60 s wait early.
	 */
	private Object lockObject = null;
	private DataObjectBuffer buffer = null;
	private TopoAPI topoapi = null;
	private Boolean isBuildNumberMismatch = false;
	private ConcurrentLinkedQueue<String> fileNameQueue = new ConcurrentLinkedQueue<>();

	public SPPNOCSession(final String regId) {
		this.regionID = regId;
		this.lockObject = new Object();
		int maxCacheValue = -1;
		String COMM_BUFF_DIR = FileHandler.getFilePath("communication" + File.separator + regId);
		FileHandler handler = new FileHandler(COMM_BUFF_DIR);
		final String regionFileDirPath = FileHandler.getFilePath("filedata" + File.separator + regId);
		FileHandler regionFileDir = new FileHandler(regionFileDirPath);
		try {
			if (!handler.exists()) {
				handler.mkdirs();
			}
			// Parsing is in the same try as mkdirs, so a directory failure or a non-numeric
			// property leaves -1 here.
			maxCacheValue = Integer.parseInt(SPPCommParser.getInstance().getCommunicationProperty("MaxBufferSize"));
		}
		catch (final Exception ex) {}
		try {
			if (!regionFileDir.exists()) {
				regionFileDir.mkdirs();
			}
		}
		catch (final Exception ex2) {}
		// Example: a property of "0" or "abc", or a missing one, ends up at or below 0, so the
		// buffer is sized to 25.
		if (maxCacheValue <= 0) {
			OpManagerLogger.DISTOUT.log("Invalid MaxBufferSize. Taking the Default value 25", 1);
			maxCacheValue = 25;
		}
		this.buffer = new DataObjectBuffer(COMM_BUFF_DIR, maxCacheValue);
		// Up to 30 lookups one second apart, so about 30 s at most; if every lookup fails, topoapi
		// stays null, getByName below throws and is caught, and the defaults 5, 300 and 0 stay.
		for (int count = 0; count < 30 && this.topoapi == null; ++count) {
			this.topoapi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			if (this.topoapi != null) {
				break;
			}
			try {
				Thread.sleep(1000L);
			}
			catch (final Exception e2) {
				OpManagerLogger.DISTERR.fail("Exception while getting TopoApi instance : " + e2.getMessage(), e2);
			}
		}
		try {
			final RegionalServerInfo rs = (RegionalServerInfo)this.topoapi.getByName(regId);
			this.readInterval = rs.getReadInterval();
			this.writeInterval = rs.getWriteInterval();
			this.timediff = rs.getTimeDiff();
		}
		catch (final Exception ex3) {
			ex3.printStackTrace();
		}
		this.fileNameQueue = new ConcurrentLinkedQueue<>();
		// Every regular file already in the region's file-data directory is queued by name; this
		// path skips the .zip check that addFileToQueue applies.
		try (Stream<Path> paths = Files.list(Paths.get(regionFileDir.getCanonicalPath()))) {
			paths.filter(filePath -> Files.isRegularFile(filePath))
				 .map(path -> path.getFileName().toString())
				 .forEach(fileNameQueue::add);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Boolean getBuildNumberMismatch() {
		return this.isBuildNumberMismatch;
	}

	public void setBuildNumberMismatch(final Boolean buildNumberMismatch) {
		this.isBuildNumberMismatch = buildNumberMismatch;
	}

	public boolean sendDataToPeer(final DataObject dataObject, final int notificationType) {
		return this.sendDataToPeer(dataObject, notificationType, false);
	}

	/**
	 * Returns false only when adding to the buffer throws; the notify wakes a waitForData caller
	 * so the new data is read without waiting out the timeout.
	 */
	public boolean sendDataToPeer(final DataObject dataObject, final int notificationType, final boolean sendImmediately) {
		dataObject.setNotificationType(notificationType);
		dataObject.setRegionID(this.regionID);
		boolean check = true;
		try {
			if (this.buffer != null) {
				this.buffer.add(dataObject);
			}
			synchronized (this.lockObject) {
				this.lockObject.notifyAll();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			check = false;
		}
		return check;
	}

	@Override
	public void shutDown() {
		// Closes the buffer first, then wakes waiters so they don't sit out the rest of their 60 s
		// wait.
		this.buffer.close();
		synchronized (this.lockObject) {
			this.lockObject.notifyAll();
		}
		super.shutDown();
	}

	public DataObject getStoredData() {
		DataObject dataObject = null;
		// While a mismatch is flagged, getStoredElem is not called, so nothing is taken from the
		// buffer.
		if (this.isBuildNumberMismatch) {
			return dataObject;
		}
		final Vector vector = this.getStoredElem();
		if (vector != null && vector.size() > 0) {
			try {
				dataObject = DataObjectUtil.getDataObject(vector);
			}
			catch (final NotSerializableException ex) {
				OpManagerLogger.DISTERR.fail("Exception while converting stored data : " + ex.getMessage(), ex);
			}
			if (dataObject != null) {
				dataObject.setRegionID(this.regionID);
				// Data read back from the buffer is tagged with this session's region and priority
				// -1.
				dataObject.setDataPriority(-1);
			}
		}
		return dataObject;
	}

	public Vector getStoredElem() {
		// transferData runs before the share check, so it still runs on calls that return null
		// because the share is disconnected.
		this.buffer.transferData();
		if (FileHandler.isNetworkShareDisconnected()) {
			return null;
		}
		return this.buffer.getNextBatch();
	}

	public long getTimeDiff() {
		return this.timediff;
	}

	public void setValuesForRegionMO(final long timeDiff, final int pollInt, final boolean lastUpdate) {
		// Example: same timeDiff with the poll interval going from 300 to 600 triggers a write;
		// identical values with lastUpdate false do nothing. A topology failure is only printed,
		// and the in-memory values keep the new numbers.
		if (this.timediff != timeDiff || this.pollInterval != pollInt || lastUpdate) {
			this.timediff = timeDiff;
			this.pollInterval = pollInt;
			this.lastUpdateTime = System.currentTimeMillis();
			try {
				final RegionalServerInfo rs = (RegionalServerInfo)this.topoapi.getByName(this.regionID);
				rs.setTimeDiff(timeDiff);
				rs.setPollInterval(pollInt);
				rs.setLastUpdateTime(this.lastUpdateTime);
				this.topoapi.updateObject(rs, false);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setLastUpdateTime(final long time, final boolean updateDB) {
		this.lastUpdateTime = time;
		if (updateDB) {
			DistributedNocUtil.getInstance().setUpdateTime(this.regionID, time);
		}
	}

	public long getLastUpdateTime() {
		// 0 means not loaded; the stored time is fetched and cached, and fetched again on every
		// call while it stays 0.
		if (this.lastUpdateTime == 0L) {
			this.lastUpdateTime = DistributedNocUtil.getInstance().getUpdateTime(this.regionID);
		}
		return this.lastUpdateTime;
	}

	public DataObjectBuffer getBuffer() {
		return this.buffer;
	}

	public long getRegionWriteInt() {
		return this.writeInterval;
	}

	public long getRegionReadInt() {
		return this.readInterval;
	}

	public void waitForData() {
		synchronized (this.lockObject) {
			try {
				// Waits at most 60 s, and interrupts are swallowed, so a caller can't tell a
				// wake-up from a timeout and must check the buffer itself.
				this.lockObject.wait(60000L);
			}
			catch (Exception ex) {}
		}
	}

	public void addFileToQueue(String fileName) {
		// Example: "a.zip" is queued; "a.ZIP", an empty string or null is only logged.
		if (fileName != null && !fileName.isEmpty() && fileName.endsWith(".zip")) {
			this.fileNameQueue.add(fileName);
			OpManagerLogger.DISTOUT.log("File added to queue: " + fileName, 1);
		} else {
			OpManagerLogger.DISTOUT.log("Invalid file path provided for queueing.", 1);
		}
	}

	public String getNextFileFromQueue() {
		// Queue order is first in, first out; returns null when the queue is empty.
		if(!fileNameQueue.isEmpty()) {
			final String filePath = fileNameQueue.poll();
			OpManagerLogger.DISTOUT.log("File removed from queue: " + filePath, 1);
			return filePath;
		}
		OpManagerLogger.DISTOUT.log("No files in queue to process.", 1);
		return null;
	}
}
