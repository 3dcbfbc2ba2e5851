package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectBuffer;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The probe's session with the central, twin of SPPNOCSession: data for the central waits in a
 * disk-backed buffer under communication/<regionID>, files of files/noc in a queue, until the
 * write thread sends them; data read from the central goes to the listeners on NOCServerCommAPI.
 * The static flags describe the link for the whole probe.
 */
public class SPPRegionalSession
{
    public static volatile boolean centralStatus = false;
    public static volatile boolean isUpgradeFailed = false;
    public static volatile boolean haltCommunication = false;
    public static volatile boolean SHUTDOWN = false;
    public static volatile boolean ID_REQUEST_STATUS = false;
    public static volatile boolean ID_REQUEST_OVER = false;
    public static volatile boolean PRODUCT_VERSION_RESPONSE = false;
    public static volatile boolean probeStarted = false;

    private static final ConcurrentHashMap<String, Object> NOC_FILE_LOCKS = new ConcurrentHashMap<>();

    public volatile SPPRegionalCommIfc commImpl = null;
    public boolean warmStart = false;
    public boolean twoway = false;
    public volatile boolean communicationStatus = false;
    public final Object commLock = new Object();
    public final Object readLock = new Object();

    private final Object lockObject = new Object();
    private final DataObjectBuffer buffer;
    private final ConcurrentLinkedQueue<String> nocFileQueue = new ConcurrentLinkedQueue<>();

    public SPPRegionalSession()
    {
        int maxCacheValue = -1;
        try
        {
            maxCacheValue = Integer.parseInt(SPPCommParser.getInstance().getCommunicationProperty("MaxBufferSize"));
        }
        catch (Exception ex)
        {
        }
        if (maxCacheValue <= 0)
        {
            maxCacheValue = 25;
        }
        String dir = FileHandler.getFilePath("communication" + File.separator + NOCServerCommAPI.getInstance().getRegionID());
        new File(dir).mkdirs();
        buffer = new DataObjectBuffer(dir, maxCacheValue);
    }

    /** One lock per NOC file name, held while the file is written and queued or uploaded. */
    public static Object getNocFileLock(String fileName)
    {
        return NOC_FILE_LOCKS.computeIfAbsent(fileName, k -> new Object());
    }

    /** Queues the object for the write thread; false when it could not be stored. */
    public boolean sendDataToPeer(DataObject dataObject)
    {
        try
        {
            buffer.add(dataObject);
        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Unable to queue data for the Central Server, module id " + dataObject.getNotificationType(), e);
            return false;
        }
        synchronized (lockObject)
        {
            lockObject.notifyAll();
        }
        return true;
    }

    /** The next stored batch as one DataObject (priority -1), or null when nothing waits. */
    public DataObject getStoredData()
    {
        buffer.transferData();
        Vector batch = buffer.getNextBatch();
        if (batch == null || batch.isEmpty())
        {
            return null;
        }
        try
        {
            DataObject dataObject = DataObjectUtil.getDataObject(batch);
            dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
            dataObject.setDataPriority(-1);
            return dataObject;
        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Unable to build the batch for the Central Server", e);
        }
        return null;
    }

    /** Waits at most 60 seconds for new data. */
    public void waitForData()
    {
        synchronized (lockObject)
        {
            try
            {
                lockObject.wait(60000L);
            }
            catch (InterruptedException ex)
            {
            }
        }
    }

    public void addFileToQueue(String fileName)
    {
        if (fileName != null && !fileName.isEmpty())
        {
            nocFileQueue.add(fileName);
            synchronized (lockObject)
            {
                lockObject.notifyAll();
            }
        }
    }

    /** The next NOC file name to upload; null when none waits. */
    public String getNextFileFromQueue()
    {
        return nocFileQueue.poll();
    }

    /** Hands data read from the central to the listeners registered on NOCServerCommAPI. */
    public boolean publish(DataObject dataObject)
    {
        return NOCServerCommAPI.getInstance().publish(dataObject);
    }

    public void shutDown()
    {
        buffer.close();
        synchronized (lockObject)
        {
            lockObject.notifyAll();
        }
    }
}
