/*
 * Detects a lost link to the central server and rebuilds it on a background thread, swapping the
 * primary and standby server settings when failures last too long. The constructor reads the
 * retry, switch-over and re-establish settings once. generalFailure then starts at most one
 * ReEstablishmentThread at a time, under a static lock. That thread sleeps, reopens and
 * initializes a channel, installs it on the session and wakes threads waiting on the session's
 * comm lock. While attempts fail, it counts them and the elapsed time, and calls switchOverAction
 * once either limit is passed.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class SPPRegionalCommHandler {

    /**
     * Elapsed-failure limit before switching servers; getSwitchOverDetails replaces this default
     * and stores the value in milliseconds.
     */
    int switchOverInt = 3600;
    int retries = 0;
    /**
     * Wait before each attempt; converted to milliseconds in getSwitchOverDetails, so a configured
     * 30 becomes 30000.
     */
    int reEstablishInterval = 30;
    boolean commStatus = true;
    /**
     * Start time of the current failure streak and the elapsed time and attempt count since then,
     * all updated by the re-establish thread.
     */
    long failureStartTime = 0;
    long intervalCount = 0;
    int retriesCount = 0;
    boolean switchOver = true;
    boolean retry = true;
    boolean failOver = true;
    /**
     * Set under RE_ESTABLISH_LOCK before the thread starts and cleared by the thread after
     * success, so calls to generalFailure made while it is true only log.
     */
    AtomicBoolean reEstablishmentStarted = new AtomicBoolean(false);
    private SPPRegionalSession regSession = null;
    /**
     * Toggled on each successful swap; false means the standby settings are currently in use.
     */
    boolean flag = true;
    /**
     * Static, so the setting applies to every handler; when true, switchOverAction logs and keeps
     * the current server instead of swapping.
     */
    private static boolean skipFailOverSwitchAction = false;
    /**
     * Static so that the check-and-start in generalFailure is atomic across all handler instances.
     */
    private static final Object RE_ESTABLISH_LOCK = new Object();

    public SPPRegionalCommHandler(SPPRegionalSession session) {
        this.regSession = session;
        // Settings must be loaded before any failure handling, because the thread reads these
        // fields directly.
        getSwitchOverDetails(); // initializing the values
    }

    /**
     * Re-reads only the interval; the switchOver and retry flags computed in getSwitchOverDetails
     * are left as they were.
     */
    public void setFailover(boolean failOver) {
        this.failOver = failOver;
        // kept in milliseconds, like the value set in getSwitchOverDetails
        switchOverInt = NOCServerCommAPI.getInstance().getSwitchOverInterval() * 1000;
    }

    /**
     * Normalises the settings. Example: retries 0 and interval 0 give an interval of 3600 seconds,
     * so switchOver stays true with 3600000 ms, and retry becomes false.
     */
    private void getSwitchOverDetails() {
        // Failover needs a non-blank standby name and a positive standby port.
        if (NOCServerCommAPI.getInstance().getStandByNOCServerName().equals("") || NOCServerCommAPI.getInstance().getStandByNOCServerPort() <= 0) {
            failOver = false;
        }
        switchOverInt = NOCServerCommAPI.getInstance().getSwitchOverInterval();
        retries = NOCServerCommAPI.getInstance().getRetries();
        reEstablishInterval = NOCServerCommAPI.getInstance().getReEstablishInterval();
        // With both limits non-positive, the interval falls back to 3600 seconds, so at least one
        // switch trigger stays active.
        if (retries <= 0 && switchOverInt <= 0) {
            switchOverInt = 3600;
        }
        if (retries <= 0) {
            retry = false;
        }
        if (switchOverInt <= 0) {
            switchOver = false;
        } else {
            switchOverInt = switchOverInt * 1000;
        }
        if (reEstablishInterval <= 0) {
            reEstablishInterval = 30;
        }
        // Conversion happens after defaulting, so the value is always in milliseconds from here
        // on.
        reEstablishInterval = reEstablishInterval * 1000;
        // The settings are logged only when failover is enabled.
        if (failOver) {
            OpManagerLogger.DISTOUT.log("The following are the DMS failOver configuration details : ", 1);
            OpManagerLogger.DISTOUT.log("StandBy ServerName and StandBy ServerPort are " + NOCServerCommAPI.getInstance().getStandByNOCServerName() + ":" + NOCServerCommAPI.getInstance().getStandByNOCServerPort(), 1);
            if (switchOver) {
                OpManagerLogger.DISTOUT.log("SwitchOverInterval - " + switchOverInt, 1);
            }
            if (retry) {
                OpManagerLogger.DISTOUT.log("Retries - " + retries, 1);
            }
            OpManagerLogger.DISTOUT.log("ReEstablishInterval - " + reEstablishInterval, 1);
        }
    }

    public void generalFailure() {
        synchronized (RE_ESTABLISH_LOCK) {
            // A shutdown or a failed last upgrade blocks a new attempt, as does an attempt that is
            // already running.
            boolean shouldStart = !reEstablishmentStarted.get() && !SPPRegionalSession.SHUTDOWN && !SPPRegionalSession.isUpgradeFailed;
            if (shouldStart) {
                OpManagerLogger.DISTOUT.log("ReEstablishmentThread is starting now", 1);
                reEstablishmentStarted.set(true);
                new ReEstablishmentThread().start();
            } else {
                // Reports the first condition that holds, in the same order as the start check.
                String reason = reEstablishmentStarted.get() ? "Thread is already running" : SPPRegionalSession.SHUTDOWN ? "Shut down is true" : SPPRegionalSession.isUpgradeFailed ? "last upgrade failed" : "Unknown";
                OpManagerLogger.DISTOUT.log("General Failure :: ReEstablishmentThread not started :: Reason : "+reason, 1);
            }
        }

    }

    class ReEstablishmentThread extends Thread {
        
        /**
         * This commStatus shadows the handler's field, so the failure-streak marker used in run
         * belongs to this thread and starts true; established ends the loop.
         */
        boolean commStatus = true, established = false;
        SPPCommInitIfc commInit = null;

        public ReEstablishmentThread() {

        }

        @Override
        public void run() {
            // Properties are fetched once and reused for every attempt, with skipItomHNV forced to
            // false.
            Properties prop = SPPCommParser.getInstance().getCommunicationProps();
            prop.put("skipItomHNV", false);
            SPPRegionalCommIfc sppRegIfc = null;
            while (!established) {
                // The init interface is fetched again on each pass, so a replaced one is used on
                // the next attempt.
                commInit = SPPRegionalHandler.getInstance().getCommInitIfc();
                try {
                    // Sleeping comes first, so even the first attempt waits a full interval; an
                    // interrupt only cuts the wait short.
                    Thread.sleep(reEstablishInterval); //sleep for ReEstablish Interval
                } catch (Exception e) {
                }
                try {
                    sppRegIfc = commInit.open(prop);
                    sppRegIfc.initialize(prop);
                } catch (CommunicationException comm) {
                    // A failed open or initialize leaves sppRegIfc null, which sends this pass to
                    // the failure branch.
                    System.err.println("Communication Exception while opening the Comm Impl" + comm);
                    sppRegIfc = null;
                }
                // sppRegIfc is non-null only when both open and initialize succeeded in this
                // attempt, so only then is the channel treated as established.
                if (sppRegIfc != null) {
                    // stop here when the probe is blocked at the pre-upgrade check against an upgraded central
                    if(DistributedProbeUtil.isBlockedAtPreCheckWithCentralUpgraded()){
                        return;
                    }

                    // The new channel is installed before waiters are woken, so they see it when
                    // they resume.
                    SPPRegionalCommHandler.this.regSession.commImpl = sppRegIfc;
                    SPPRegionalCommHandler.this.regSession.warmStart = true;
                    established = true;
                    TempReadThread tempReadThread = null;
                    // On a two-way session, the temporary reader relays incoming data while the
                    // checks below use the new channel.
                    if (SPPRegionalCommHandler.this.regSession.twoway) {//need to create a read thread
                        tempReadThread = new TempReadThread(SPPRegionalCommHandler.this.regSession);
                        tempReadThread.start();
                    }
                    boolean reEstablished = false;
                    try {
                        // The patch check runs only when the session reports communication down
                        // and both status flags are set; reEstablished marks that it finished
                        // without an exception.
                        if (!SPPRegionalCommHandler.this.regSession.communicationStatus && SPPRegionalSession.ID_REQUEST_STATUS && SPPRegionalSession.PRODUCT_VERSION_RESPONSE) {
                            SPPRegionalCommHandler.this.regSession.validatePatchVersion();
                            reEstablished = true; 
                        }
                    } catch(Exception ex) {
                        System.err.println("Exception during the Patch Version check "+ex);
                    }
                    // The session is told that communication is back only when the patch check
                    // passed and the probe has started.
                    if (!SPPRegionalCommHandler.this.regSession.communicationStatus && SPPRegionalSession.ID_REQUEST_STATUS && SPPRegionalSession.probeStarted && reEstablished) {
                        SPPRegionalCommHandler.this.regSession.communicationMessage(false, "");
                    }
                    if (SPPRegionalCommHandler.this.regSession.twoway) {
                        // Ends the relay loop; the reader stops once its current read returns.
                        tempReadThread.setTempRead(false);
                    }
                    synchronized (regSession.commLock) {
                        try {
                            regSession.commLock.notifyAll();
                        } catch (Exception e) {
                        }
                    }
                    // Cleared only after success, so a later generalFailure can start a new
                    // thread.
                    reEstablishmentStarted.set(false);
                    OpManagerLogger.DISTOUT.log("ReEstablishmentThread :: Communication re-established successfully :: reEstablishment Thread Ended.", 1);
                } else {
                    // Example with retries 3: the first failure records the start time with counts
                    // at 0, and each later failure adds one. The fifth consecutive failure gives
                    // retriesCount 4, which is greater than 3 and triggers a swap.
                    if (failOver) {
                        long currentTime = System.currentTimeMillis();
                        if (commStatus) {
                            intervalCount = 0;
                            retriesCount = 0;
                            failureStartTime = currentTime;
                        } else { //sameFailure
                            intervalCount = currentTime - failureStartTime;
                            retriesCount++;
                        }
                        commStatus = false;

                        if (switchOver && intervalCount > switchOverInt) {
                            // Resetting the marker makes the next failure start a fresh streak
                            // against the swapped server.
                            commStatus = true;
                            switchOverAction();
                        } else if (retry && retriesCount > retries) {
                            commStatus = true;
                            switchOverAction();
                        }
                    }
                }
            }
        }
    }

    public static void setSkipFailOverSwitchAction(boolean value) {
        OpManagerLogger.DISTOUT.log("Configuring skipFailOverSwitchAction with value :: "+value, 1);
        skipFailOverSwitchAction = value;
    }

    /**
     * Swaps name, protocol and port between primary and standby, then refreshes the session. On an
     * exception it returns false without toggling flag.
     */
    private boolean switchOverAction() {
        String role = "Primary";
        if (!skipFailOverSwitchAction) {
            try {
                OpManagerLogger.DISTOUT.log("Performing the fos switch over action", 1);
                String serverName = NOCServerCommAPI.getInstance().getNOCServerName();
                NOCServerCommAPI.getInstance().setNOCServerName(NOCServerCommAPI.getInstance().getStandByNOCServerName());
                NOCServerCommAPI.getInstance().setStandByNOCServerName(serverName);
                String protocol = NOCServerCommAPI.getInstance().getNOCProtocol();
                NOCServerCommAPI.getInstance().setNOCProtocol(NOCServerCommAPI.getInstance().getStandbyNOCProtocol());
                NOCServerCommAPI.getInstance().setStandbyNOCProtocol(protocol);
                int port = NOCServerCommAPI.getInstance().getNOCServerPort();
                NOCServerCommAPI.getInstance().setNOCServerPort(NOCServerCommAPI.getInstance().getStandByNOCServerPort());
                NOCServerCommAPI.getInstance().setStandByNOCServerPort(port);

                // The session is refreshed only after all three values are swapped, so it sees a
                // consistent target.
                NOCServerCommAPI.getInstance().updateSession();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // The role label follows the toggle: the first swap reports Standby, the next reports
            // Primary.
            flag = !flag;
            role = !flag ? "Standby" : "Primary";
        } else {
            OpManagerLogger.DISTOUT.log("The request for contacting the primary central service is received. Hence skipping switchover.", 1);
        }
        
        // The chosen target is written to both the console and the log.
        SystemUtil.cout.println("\n" + NmsUtil.GetString("FailOver Action : DMS will start contacting the " + role + " Central Server at ") + NOCServerCommAPI.getInstance().getNOCServerName() + " : " + NOCServerCommAPI.getInstance().getNOCServerPort());
        OpManagerLogger.DISTOUT.log("FailOver Action : DMS will start contacting the " + role + " Central Server at " + NOCServerCommAPI.getInstance().getNOCProtocol()+"://"+NOCServerCommAPI.getInstance().getNOCServerName() + " : " + NOCServerCommAPI.getInstance().getNOCServerPort(), 1);
        return true;
    }

    //tmp implementation
    class TempReadThread extends Thread {

        /**
         * Receives the shared session so that it can read from whatever channel was just
         * installed.
         */
        SPPRegionalSession regSession = null;
        boolean tempRead = true;

        TempReadThread(SPPRegionalSession session) {
            this.regSession = session;
        }

        void setTempRead(boolean tempread) {
            this.tempRead = tempread;
        }

        @Override
        public void run() {
            // Loops until setTempRead(false) is called or a read throws; a failed read stops the
            // relay.
            while (tempRead) {
                DataObject data = null;
                try {
                    data = regSession.commImpl.read();
                    if (data != null) {
                        regSession.publish(data);
                    }
                } catch (Exception e) {
                    OpManagerLogger.DISTERR.fail("Exception in Read and the exception is " + e.getMessage(), null);
                    tempRead = false;


                }
            }
            // Wakes any thread waiting on the session's read lock once relaying stops.
            synchronized (regSession.readLock) {
                regSession.readLock.notifyAll();
            }
        }
    }
}
