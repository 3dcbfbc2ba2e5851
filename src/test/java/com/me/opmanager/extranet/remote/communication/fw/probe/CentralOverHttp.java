package com.me.opmanager.extranet.remote.communication.fw.probe;

import java.util.Vector;

import com.adventnet.nms.startup.HostWebServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;

/**
 * Test support: the probe's session pointed over HTTP at a central's servlets on embedded Tomcat
 * in this JVM. The servlets answer only while the JVM-wide role flag says central (1), so a probe
 * call over HTTP runs with role 1 and the probe's own classes around it with role 2.
 */
public final class CentralOverHttp {
    /**
     * 0 until the first connect starts the web server; the port is then kept for the JVM, so the
     * server is started only once.
     */
    private static int port;

    private CentralOverHttp() {
    }

    /** A central on an emptied database (ProbeWire), and the probe's session with an HTTP channel to it; role stays 1. */
    public static synchronized SPPRegionalSession connect() throws Exception {
        ProbeWire.central();
        if (port == 0) {
            // Port 0 lets the connector bind any free port; the real port is read back from it.
            port = HostWebServer.start(0, ProbeWire.LISTENER, ProbeWire.COLLECTOR).getConnector().getLocalPort();
        }
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        api.setNOCServerName("127.0.0.1");
        api.setNOCServerPort(port);
        api.setNOCProtocol("http");
        // Before registration a probe authenticates with the central's installation key.
        api.setAuthKey(ProbeWire.installationKey);
        // The database was emptied, but the central's key cache keeps an earlier test's key for this probe.
        com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler.getInstance().deleteRegion(api.getRegionID());
        // A stopped thread or a failed upgrade in an earlier test leaves these flags set; all
        // three are cleared so the new session can run.
        SPPRegionalSession.SHUTDOWN = false;
        SPPRegionalSession.haltCommunication = false;
        SPPRegionalSession.isUpgradeFailed = false;
        // Looked up by the server name and port just set on the API, so it is the session those
        // settings point to.
        SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(api.getNOCServerName(), port);
        SPPHttpRequest channel = new SPPHttpRequest("127.0.0.1", port);
        channel.initialize(null);
        // Replaces whatever channel the session had with the HTTP channel to this JVM's servlets.
        session.commImpl = channel;
        // What SPPRegionalSession.start marks once the channel is open.
        SPPRegionalSession.centralStatus = true;
        // Registration starts cold; a successful IDCheck turns it back to true, as
        // SPPRegionalSessionTest checks.
        session.warmStart = false;
        drain(session);
        return session;
    }

    /** Registers this probe (NOCServerCommAPI's region) through the session's own ID request. */
    public static boolean register(SPPRegionalSession session) {
        // IDCheck posts to the servlets in this JVM, which answer only while the flag says
        // central.
        NmsUtil.setServerRole(1);
        return session.IDCheck(0);
    }

    /** Empties what earlier tests left in the probe's outbound queue. */
    public static void drain(SPPRegionalSession session) {
        // Each call takes a batch off the queue; the empty loop ends once null comes back.
        while (session.getStoredData() != null) {
        }
    }

    /** The first object of the given module id in the probe's outbound queue (the rest is dropped), or null. */
    public static DataObject take(SPPRegionalSession session, int notificationType) {
        for (DataObject batch = session.getStoredData(); batch != null; batch = session.getStoredData()) {
            // A stored batch carries a Vector of DataObjects as its object data.
            for (Object o : (Vector<?>) batch.getObjectData()) {
                if (((DataObject) o).getNotificationType() == notificationType) {
                    // The rest is dropped, so the next take starts from an empty queue.
                    drain(session);
                    return (DataObject) o;
                }
            }
        }
        return null;
    }

    /**
     * Hands a captured probe object to the central as the probe's write thread posts it: in a
     * batch of one, through the back end behind RegionalListener, with role 1.
     */
    public static DataObject deliver(DataObject dataObject) throws Exception {
        NmsUtil.setServerRole(1);
        String region = NOCServerCommAPI.getInstance().getRegionID();
        Vector<DataObject> one = new Vector<>();
        one.add(dataObject);
        DataObject batch = com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil.getDataObject(one);
        batch.setRegionID(region);
        batch.setDataPriority(-1);
        return com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE.getInstance().transferDataToNOC(batch, region);
    }

    /** One heartbeat of ProbeStatusUpdater run on the probe (role 2), captured from its queue and delivered to the central (role 1). */
    public static DataObject heartbeat(SPPRegionalSession session) throws Exception {
        // ProbeStatusUpdater must run as the probe; deliver switches the flag to central
        // afterwards.
        NmsUtil.setServerRole(2);
        // Emptied first, so the object taken below is this run's Status element and not one left
        // from before.
        drain(session);
        ProbeStatusUpdater.getInstance().run();
        DataObject status = take(session, 16);
        deliver(status);
        return status;
    }

    /**
     * The first object of the given module id that the central has queued for this probe, taken
     * as the probe's Get takes it (role 1); the other objects of the batches are dropped. Null when none.
     */
    public static DataObject fetchForProbe(int notificationType) {
        NmsUtil.setServerRole(1);
        String region = NOCServerCommAPI.getInstance().getRegionID();
        com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE be =
                com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE.getCommBEInstance();
        DataObject found = null;
        for (DataObject batch = be.transferDataToReg(region); batch != null; batch = be.transferDataToReg(region)) {
            // Every batch is deleted once read, matched or not, so nothing queued for the probe is
            // left for later tests.
            be.deleteBuffer(region);
            Object data = batch.getObjectData();
            // Data that is not a Vector ends the search; whatever was found so far is returned.
            if (!(data instanceof Vector)) {
                break;
            }
            for (Object o : (Vector<?>) data) {
                // Only the first match is kept, but the loop goes on so the rest of the queue is
                // emptied too.
                if (found == null && ((DataObject) o).getNotificationType() == notificationType) {
                    found = (DataObject) o;
                }
            }
        }
        return found;
    }

    /** A listener that records the object data it is handed; answers the ACK (null). */
    public static com.me.opmanager.extranet.remote.communication.fw.ModuleListener recorder(final int moduleID, final java.util.List<Object> received) {
        return new com.me.opmanager.extranet.remote.communication.fw.ModuleListener() {
            public java.util.Properties setRequest(DataObject dataObject) {
                received.add(dataObject.getObjectData());
                return null;
            }

            public int getModuleID() {
                return moduleID;
            }

            public void shutDown() {
            }
        };
    }

    /** Waits at most 15 seconds for the list to fill. */
    public static void await(java.util.List<?> list) throws InterruptedException {
        // 150 rounds of 100 ms give 15 s; on timeout it returns quietly and the caller's assertion
        // reports the failure.
        for (int i = 0; i < 150 && list.isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    /** Stops a read or write thread of the session (SHUTDOWN, then a wake-up) and clears the flag again. */
    public static void stop(SPPRegionalSession session, Thread thread) throws InterruptedException {
        SPPRegionalSession.SHUTDOWN = true;
        // Wakes it wherever it waits: for data, for the channel, or between reads.
        for (int i = 0; i < 200 && thread.isAlive(); i++) {
            // Wakes a thread that is waiting on the file queue.
            session.addFileToQueue("wake-up");
            synchronized (session.commLock) {
                session.commLock.notifyAll();
            }
            thread.interrupt();
            thread.join(100);
        }
        // Cleared before the alive check, so a thread that did not stop still leaves the flag
        // reset for later tests.
        SPPRegionalSession.SHUTDOWN = false;
        if (thread.isAlive()) {
            throw new IllegalStateException(thread.getName() + " did not stop");
        }
    }

    /**
     * Leaves no channel to this JVM's servlets behind for later tests, the central without this
     * probe's session and key (as after its deletion), and the role flag at central.
     */
    public static void release() {
        SPPRegionalHandler.getInstance().getSession(null, 0).commImpl = null;
        String region = NOCServerCommAPI.getInstance().getRegionID();
        // The central-side session and key are removed while the flag says central.
        NmsUtil.setServerRole(1);
        com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler.getInstance().removeSession(region);
        com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler.getInstance().deleteRegion(region);
        SPPRegionalSession.centralStatus = false;
        NmsUtil.setServerRole(1);
    }

    public static int port() {
        return port;
    }
}
