package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;

import java.util.Properties;

/**
 * Keeps the probe's one session with the central, known by the central's host and port, and makes
 * the channel opener named by InitImpl in the communication settings.
 */
public class SPPRegionalHandler {
    private static SPPRegionalHandler handle = null;

    private SPPRegionalSession session = null;

    private SPPRegionalHandler() {
    }

    public static synchronized SPPRegionalHandler getInstance() {
        if (handle == null) {
            handle = new SPPRegionalHandler();
        }
        return handle;
    }

    /**
     * A new opener of the InitImpl class; without InitImpl the HTTP or HTTPS one by the central's
     * protocol. Null when it cannot be made.
     */
    public SPPCommInitIfc getCommInitIfc() {
        String initImpl = SPPCommParser.getInstance().getMainProperty("InitImpl");
        // A missing or blank InitImpl falls back to the opener for the central's protocol.
        if (initImpl == null || initImpl.trim().isEmpty()) {
            initImpl = "https".equals(NOCServerCommAPI.getInstance().getNOCProtocol())
                    ? "com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit"
                    : "com.me.opmanager.extranet.remote.communication.http.probe.HTTPProbeCommInit";
        }
        try {
            // Any failure here is logged and gives null: a bad class name, no accessible no-arg
            // constructor, a class that is not an SPPCommInitIfc, or init throwing.
            SPPCommInitIfc commInit = (SPPCommInitIfc) Class.forName(initImpl.trim()).getDeclaredConstructor().newInstance();
            commInit.init(SPPCommParser.getInstance().getCommunicationProps());
            return commInit;
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to create the communication initializer " + initImpl, e);
        }
        return null;
    }

    /**
     * The session with the central at host:port. The probe has one central at a time, so the one
     * session is made on the first call and serves whatever address NOCServerCommAPI holds.
     */
    public synchronized SPPRegionalSession getSession(String host, int port) {
        // Host and port are not compared, so a later call with another address gets the same
        // session.
        if (session == null) {
            session = new SPPRegionalSession();
        }
        return session;
    }

    /**
     * Moves an open session to the central at host:port: a channel to it is opened and replaces
     * the session's one. False when it cannot be opened; true also when no channel is open yet.
     */
    public boolean updateCentralSession(String host, int port, String protocol) {
        SPPRegionalSession current = getSession(host, port);
        // Without an open channel there is nothing to move; the next open takes the address
        // NOCServerCommAPI holds.
        if (current.commImpl == null) {
            return true;
        }
        SPPCommInitIfc commInit = getCommInitIfc();
        if (commInit == null) {
            return false;
        }
        try {
            Properties props = SPPCommParser.getInstance().getCommunicationProps();
            // Same setting start() puts on the props before it opens the channel.
            props.put("skipItomHNV", false);
            SPPRegionalCommIfc commImpl = commInit.open(props);
            commImpl.initialize(props);
            // The old channel is only replaced here, not closed.
            current.commImpl = commImpl;
            OpManagerLogger.DISTOUT.log("Communication moved to the Central Server at " + protocol + "://" + host + ":" + port, 1);
            return true;
        } catch (CommunicationException e) {
            OpManagerLogger.DISTERR.fail("Unable to open the communication with the Central Server at " + protocol + "://" + host + ":" + port, e);
        }
        return false;
    }
}
