/*
 * Runs a probe's startup handshake with the central server on its own thread. When the central
 * server is usable, it retries the ID check until it succeeds. Otherwise it loads the stored
 * region IDs into the local topology database. It then waits for the ID request to be marked done
 * and checks the patch version. If communication is up, it starts the long-running write and read
 * threads. In two-way mode, a temporary reader publishes incoming data during the handshake and
 * stops only after the config download completes.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;

import java.util.Properties;

public class RegionalHandShakeHandler extends Thread
{

    SPPRegionalSession regSession = null;
    boolean twoway = false;
    /**
     * Set by the temporary reader while it is reading; its value at the time the read thread is
     * built is passed to `RegionalReadThread`.
     */
    boolean readWait = false;

    /**
     * The handshake starts itself; the caller must not call `start` again.
     */
    public RegionalHandShakeHandler(SPPRegionalSession session, boolean twoway)
    {
        this.regSession = session;
        this.twoway = twoway;
        this.start();
    }

    @Override
    public void run()
    {
        OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler going to start TempReadThread if communication is twoway : " + twoway, 4);
        TempReadThread tempReadThread = null;
        if (twoway)
        {
            // The temporary reader lets data from the central server be handled before the real
            // read thread exists.
            tempReadThread = new TempReadThread(regSession);
            tempReadThread.start();
        }
        boolean isBlockedAtPreCheckWithCentralUpgraded = DistributedProbeUtil.isBlockedAtPreCheckWithCentralUpgraded();

        OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler centralStatus : "+SPPRegionalSession.centralStatus+" is previous failed:: "+SPPRegionalSession.isUpgradeFailed + " is blocked at precheck with central upgraded :: "+isBlockedAtPreCheckWithCentralUpgraded, 3);
        // Takes the online path only if the central server is up, no upgrade has failed, and
        // communication is not halted.
        if((SPPRegionalSession.centralStatus)&&(!SPPRegionalSession.isUpgradeFailed)&&(!SPPRegionalSession.haltCommunication))
        {
            OpManagerLogger.DISTOUT.log("Region last contact time updated",1);
            EEWhitelistHNVUtil.getInstance().checkAndWhiteListHostNameForCentral();
            DistributedProbeUtil.setLastUpdateTimeOfRegion();
            // Retries the ID check every 30 seconds with no limit, so the handshake blocks until
            // it succeeds.
            while (!regSession.IDCheck(0))
            {
                try
                {
                    Thread.sleep(30 * 1000);
                }
                catch (Exception e)
                {
                }
            }
        }
        else
        {
            // Without the central server, the ID request is marked complete here, so the wait loop
            // below ends at once.
            SPPRegionalSession.ID_REQUEST_STATUS = true;
            SPPRegionalSession.ID_REQUEST_OVER   = true; // Sanity
            SPPRegionalSession.probeStarted =  true;
            try
            {
                Properties p = NmsWrapperUtil.getRegionIDProps(NOCServerCommAPI.getInstance().getRegionID());
                OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler p : "+p, 3);
                // A missing property makes `parseLong` throw; the exception is printed, and the
                // probe and site IDs are not set on the topology database.
                long moID= Long.parseLong(p.getProperty("moID"));
                long siteID =  Long.parseLong(p.getProperty("siteID"));
                long startID=  Long.parseLong(p.getProperty("startID"));
                NmsUtil.setBatch_StartID(startID);
                NmsUtil.setNetflowID();
                NmsUtil.setProbeKey(moID+"");
                // Waits, polling each second, until the topology database exists before setting
                // its IDs.
                while(DBServer.topodb == null){
                    Thread.sleep(1000);
                }
                DBServer.topodb.setProbeID(moID);
                DBServer.topodb.setSiteID(siteID);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        // On the online path, the ID check must set this flag; this loop polls every 3 seconds
        // until it does.
        while (!SPPRegionalSession.ID_REQUEST_STATUS)
        {
            try
            {
                Thread.sleep(3000);
            }
            catch (Exception e)
            {
            }
        }
        try
        {
            // The patch version is checked only when communication is up, the ID request is done,
            // and a product version response has arrived.
            if (regSession.communicationStatus && SPPRegionalSession.ID_REQUEST_STATUS && SPPRegionalSession.PRODUCT_VERSION_RESPONSE)
            {
                OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler going to check Patch Version", 4);
                regSession.validatePatchVersion();
            }
        }
        catch (Exception ex)
        {
            System.err.println("Exception during the Patch Version check " + ex);
        }
        OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler going to start RegionalWriteThread communicationStatus : " + regSession.communicationStatus, 4);
        if (regSession.communicationStatus)
        {
            regSession.writeThread = new RegionalWriteThread(regSession, twoway);
            SPPRegionalSession.probeStarted = true;
            // `readWait` is passed by value, so the read thread gets whatever the temporary reader
            // had set at this moment.
            regSession.readThread = new RegionalReadThread(regSession, readWait, twoway);
            if (twoway)
            {
                OpManagerLogger.DISTOUT.log("RegionalHandShakeHandler download completed check : " + SPPConfDownload.getInstance().isDownloadComplete(), 4);
                // The temporary reader is stopped only once the config download reports complete,
                // polling each second.
                while (!SPPConfDownload.getInstance().isDownloadComplete())
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // The reader checks the flag only between reads, so it stops after its current
                // read returns.
                tempReadThread.setTempRead(false);
            }
        }
    }

    /**
     * A short-lived reader that publishes each non-null object read from the session until it is
     * told to stop or a read throws.
     */
    class TempReadThread extends Thread
    {

        SPPRegionalSession regSession = null;
        boolean tempRead = true;

        TempReadThread(SPPRegionalSession session)
        {
            regSession = session;
        }

        void setTempRead(boolean read)
        {
            this.tempRead = read;
        }

        @Override
        public void run()
        {
            DataObject dataObj = null;
            while (tempRead)
            {
                try
                {
                    readWait = true;
                    dataObj = regSession.commImpl.read();
                    if (dataObj != null)
                    {
                        regSession.publish(dataObj);
                    }
                }
                catch (Exception e)
                {
                    // Any read error ends the temporary reader; it is not restarted.
                    tempRead = false;
                    OpManagerLogger.DISTERR.fail("Exception in Read and the exception is " + e.getMessage(), null);
                }
            }
            // On exit it clears `readWait` and wakes every thread waiting on the session's read
            // lock.
            readWait = false;
            synchronized (regSession.readLock)
            {
                regSession.readLock.notifyAll();
            }
        }
    }
}
