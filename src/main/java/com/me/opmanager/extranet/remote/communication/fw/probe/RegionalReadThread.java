package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import org.w3c.dom.Element;

/**
 * Polls the central for the probe's data: read (method Get) takes the next batch, which goes to
 * the listeners through SPPRegionalSession.publish, and readFiles fetches the files queued for the
 * probe. Reads again at once after data, else after READ_INTERVAL. While the handshake's temporary
 * reader still runs (readWait), it waits until the startup download is complete.
 */
public class RegionalReadThread extends Thread {
    private static final long READ_INTERVAL = 5000L;

    private final SPPRegionalSession session;
    private final boolean readWait;
    private final boolean twoway;

    public RegionalReadThread(SPPRegionalSession session, boolean readWait, boolean twoway) {
        super("RegionalReadThread");
        this.session = session;
        this.readWait = readWait;
        this.twoway = twoway;
        // Daemon, so the thread does not keep the process alive. Starting it in the constructor
        // means the object is running as soon as it is built.
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        // A one-way session never polls, so the thread ends at once.
        if (!twoway) {
            return;
        }
        while (readWait && !SPPConfDownload.getInstance().isDownloadComplete() && !SPPRegionalSession.SHUTDOWN) {
            synchronized (session.readLock) {
                try {
                    // The one-second timeout rechecks the download state and SHUTDOWN even without
                    // a notify. An interrupt only causes a recheck.
                    session.readLock.wait(1000L);
                } catch (InterruptedException e) {
                }
            }
        }
        while (!SPPRegionalSession.SHUTDOWN) {
            try {
                // Read once per round, so read and readFiles use the same channel even if it is
                // reopened meanwhile.
                SPPRegionalCommIfc channel = session.commImpl;
                if (channel == null) {
                    throw new CommunicationException("The communication with the Central Server is not open");
                }
                DataObject data = channel.read();
                handle(session, data);
                channel.readFiles();
                // A successful round clears a failure that was reported earlier.
                if (!session.communicationStatus) {
                    session.communicationMessage(false, "");
                }
                if (data == null) {
                    Thread.sleep(READ_INTERVAL);
                }
            } catch (Exception e) {
                session.communicationMessage(true, e.getMessage());
                // Waits up to 30 seconds for the channel to be reopened before polling again.
                session.waitForComm(30000L);
            }
        }
    }

    /**
     * Hands an answer of the central over; the central's notice that it does not know this probe
     * (module 0 with a message) stops the probe with that message.
     */
    static void handle(SPPRegionalSession session, DataObject data) {
        if (data == null) {
            return;
        }
        if (data.getNotificationType() == 0 && data.getDataType() == 1) {
            Element elem = XmlParseUtil.getFirstChild(data.getElementData());
            // A notice without a child element stops the probe with an empty message.
            NOCServerCommAPI.getInstance().shutDownRegion(elem == null ? "" : elem.getAttribute("message"), 10);
            return;
        }
        session.publish(data);
    }
}
