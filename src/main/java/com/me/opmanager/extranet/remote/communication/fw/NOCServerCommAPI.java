package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.log.SystemUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.admin.ShutDownAPIImpl;
import com.adventnet.nms.util.InstanceSettings;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The probe's side of the link, twin of SPPNOCHandler: the listeners for data from the central
 * register here, and data for the central is queued here for the write thread. The probe's
 * identity (regionID, authKey, probeID, siteID) and the central's primary and standby address
 * are the attributes of conf/NOCServerDetails.xml under the product home.
 */
public class NOCServerCommAPI extends ListenerRegistration {
    /**
     * The home path is joined without a separator, so InstanceSettings.home() must end with one.
     */
    public static final String FILE_NAME = "conf" + File.separator + "NOCServerDetails.xml";

    private static NOCServerCommAPI handle = null;

    /**
     * Stays empty when the file cannot be read. Every getter then returns its empty value or
     * default, and checkNOCProperties fails.
     */
    private Properties details = new Properties();

    private NOCServerCommAPI() {
        try {
            details = XmlParseUtil.loadAttributes(XmlParseUtil.getXmlDocument(getFile()));
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to read the Central Server details from " + FILE_NAME, e);
        }
    }

    public static synchronized NOCServerCommAPI getInstance() {
        if (handle == null) {
            handle = new NOCServerCommAPI();
        }
        return handle;
    }

    private static File getFile() {
        return new File(InstanceSettings.home() + FILE_NAME);
    }

    private String get(String key) {
        // A missing key reads as empty. Values are trimmed, so " 8080 " parses as 8080.
        return details.getProperty(key, "").trim();
    }

    private int getInt(String key, int def) {
        try {
            // An empty or non-numeric value returns the default.
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private long getLong(String key) {
        try {
            return Long.parseLong(get(key));
        } catch (NumberFormatException e) {
            // -1 stands for a missing or non-numeric value.
            return -1;
        }
    }

    /**
     * Stamps the notification type, the region and the priority and queues the object for the
     * write thread; false when it could not be queued.
     */
    public boolean sendData(DataObject dataObject, int notificationType, int priority) {
        if (dataObject == null) {
            return false;
        }
        dataObject.setNotificationType(notificationType);
        // The region is always overwritten with this probe's own, whatever the caller set.
        dataObject.setRegionID(getRegionID());
        dataObject.setDataPriority(priority);
        // The session is looked up from the current address on every send, so a swapped primary
        // takes effect on the next send.
        return getSession().sendDataToPeer(dataObject);
    }

    /** Queues a file of files/noc for upload to the central by the write thread. */
    public void queueNocFile(String fileName) {
        getSession().addFileToQueue(fileName);
    }

    private SPPRegionalSession getSession() {
        return SPPRegionalHandler.getInstance().getSession(getNOCServerName(), getNOCServerPort());
    }

    /** Points the session at the primary central after the primary and standby were swapped. */
    public void updateSession() {
        // Only the lookup matters here. It opens or picks the session for the current primary.
        getSession();
    }

    /** True when this probe's identity and the central's address are usable. */
    public boolean checkNOCProperties() {
        String protocol = getNOCProtocol();
        // A missing port reads as -1, so it fails the <= 0 test.
        if (get("regionID").isEmpty() || getNOCServerName().isEmpty() || getNOCServerPort() <= 0
                || !("http".equals(protocol) || "https".equals(protocol))) {
            OpManagerLogger.DISTERR.fail("Invalid Central Server details in " + FILE_NAME + " : " + details, null);
            return false;
        }
        return true;
    }

    public boolean isFreshStart() {
        return com.adventnet.nms.util.NmsUtil.isFreshStart();
    }

    /** True once the ID exchange with the central is over (or skipped on a stored registration). */
    public boolean isRegionRegistered() {
        return SPPRegionalSession.ID_REQUEST_STATUS;
    }

    /** Rewrites the central's primary and standby address in the details file. */
    public void updateNOCServerFile(String port, String protocol, String name, String standbyPort, String standbyProtocol, String standbyName) {
        // Uses the same monitor as saveDetails, so a save in progress never writes a half-updated
        // address.
        synchronized (this) {
            // Nulls become empty, because Properties rejects null values.
            details.setProperty("NOCServerPort", port == null ? "" : port);
            details.setProperty("NOCProtocol", protocol == null ? "" : protocol);
            details.setProperty("NOCServerName", name == null ? "" : name);
            details.setProperty("StandByNOCServerPort", standbyPort == null ? "" : standbyPort);
            details.setProperty("StandbyNOCProtocol", standbyProtocol == null ? "" : standbyProtocol);
            details.setProperty("StandByNOCServerName", standbyName == null ? "" : standbyName);
            saveDetails();
        }
    }

    /** Writes the details held now (identity, registration, central address) to the details file. */
    public synchronized void saveDetails() {
        try {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("NOCServerDetails");
            // Every held key is written, including ones this class never reads, so the file keeps
            // them.
            for (Enumeration e = details.propertyNames(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                root.setAttribute(key, details.getProperty(key));
            }
            doc.appendChild(root);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // Replaces the whole file.
            t.transform(new DOMSource(doc), new StreamResult(getFile()));
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to write the Central Server details to " + FILE_NAME, e);
        }
        // The tables are written even when the file write failed.
        saveToTables();
    }

    /** The same central address in CentralDetails and this probe's key in EEPIKDetails, where the probe's SQL reads them. */
    private void saveToTables() {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
             PreparedStatement central = con.prepareStatement("INSERT INTO CentralDetails (NOCSERVERPROTOCOL, NOCSERVERNAME, NOCSERVERPORT,"
                 + " STANDBYNOCSERVERPROTOCOL, STANDBYNOCSERVERNAME, STANDBYNOCSERVERPORT) VALUES (?, ?, ?, ?, ?, ?)");
             PreparedStatement oldKey = con.prepareStatement("DELETE FROM EEPIKDetails WHERE REGIONID = ?");
             PreparedStatement key = con.prepareStatement("INSERT INTO EEPIKDetails (REGIONID, AUTHKEY) VALUES (?, ?)")) {
            // CentralDetails is cleared first, so it always holds at most one row.
            st.executeUpdate("DELETE FROM CentralDetails");
            // Ports are stored as their text, which is empty when not set.
            String[] values = {getNOCProtocol(), getNOCServerName(), get("NOCServerPort"), getStandbyNOCProtocol(), getStandByNOCServerName(), get("StandByNOCServerPort")};
            for (int i = 0; i < values.length; i++) {
                central.setString(i + 1, values[i]);
            }
            central.executeUpdate();
            // Delete then insert keeps one key row per region. An unset key is written as NULL.
            oldKey.setString(1, getRegionID());
            oldKey.executeUpdate();
            key.setString(1, getRegionID());
            key.setString(2, getAuthKey());
            key.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to store the Central Server details in the database", e);
        }
    }

    /** A detail of this probe from the details file (e.g. CustomerName); empty when not set. */
    public String getDetail(String key) {
        return get(key);
    }

    public void setAuthKey(String key) {
        // Stored as empty. getAuthKey turns empty back into null.
        details.setProperty("authKey", key == null ? "" : key);
    }

    public void setProbeID(long probeID) {
        // These setters change only the details held in memory. saveDetails writes them out.
        details.setProperty("probeID", String.valueOf(probeID));
    }

    public void setSiteID(long siteID) {
        details.setProperty("siteID", String.valueOf(siteID));
    }

    public void setCentralTimeZone(String timeZone) {
        details.setProperty("centralTimeZone", timeZone == null ? "" : timeZone);
    }

    public void setTimeDiff(String timeDiff) {
        // Null becomes "0", so getTimeDiff reads no difference.
        details.setProperty("timeDiff", timeDiff == null ? "0" : timeDiff);
    }

    public void shutDownRegion(String message, int delaySeconds) {
        shutDownRegion(message, delaySeconds, null);
    }

    /**
     * Stops the probe: the message is shown and logged with its key, communication stops at once,
     * and the server is shut down after delaySeconds.
     */
    public void shutDownRegion(final String message, final int delaySeconds, String messageKey) {
        OpManagerLogger.DISTERR.fail("Shutting down the DMS" + (messageKey == null ? "" : " (" + messageKey + ")") + " : " + message, null);
        SystemUtil.cout.println(message);
        // Set before the delay, so communication stops at once while the server goes down later.
        SPPRegionalSession.SHUTDOWN = true;
        Thread t = new Thread(() -> {
            try {
                // A negative delay counts as 0. Seconds are turned into milliseconds, for example
                // 30 becomes 30,000.
                Thread.sleep(Math.max(0, delaySeconds) * 1000L);
                ShutDownAPIImpl.getInstance().shutDownNMSServer(true);
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Exception while shutting down the DMS", e);
            }
        }, "DMS-ShutDown");
        t.start();
    }

    public String getRegionID() {
        return get("regionID");
    }

    public String getAuthKey() {
        String key = get("authKey");
        // Empty becomes null, so callers test for null only.
        return key.isEmpty() ? null : key;
    }

    public long getProbeID() {
        // -1 until an ID has been stored.
        return getLong("probeID");
    }

    public long getSiteID() {
        return getLong("siteID");
    }

    public String getNOCServerName() {
        return get("NOCServerName");
    }

    public void setNOCServerName(String name) {
        details.setProperty("NOCServerName", name == null ? "" : name);
    }

    public int getNOCServerPort() {
        return getInt("NOCServerPort", -1);
    }

    public void setNOCServerPort(int port) {
        details.setProperty("NOCServerPort", String.valueOf(port));
    }

    public String getNOCProtocol() {
        return get("NOCProtocol");
    }

    public void setNOCProtocol(String protocol) {
        details.setProperty("NOCProtocol", protocol == null ? "" : protocol);
    }

    public String getStandByNOCServerName() {
        return get("StandByNOCServerName");
    }

    public void setStandByNOCServerName(String name) {
        details.setProperty("StandByNOCServerName", name == null ? "" : name);
    }

    public int getStandByNOCServerPort() {
        return getInt("StandByNOCServerPort", -1);
    }

    public void setStandByNOCServerPort(int port) {
        details.setProperty("StandByNOCServerPort", String.valueOf(port));
    }

    public String getStandbyNOCProtocol() {
        return get("StandbyNOCProtocol");
    }

    public void setStandbyNOCProtocol(String protocol) {
        details.setProperty("StandbyNOCProtocol", protocol == null ? "" : protocol);
    }

    /** Seconds of failure before switching to the standby central; 0 or less turns it off. */
    public int getSwitchOverInterval() {
        // 0 when the value is missing, which keeps switch-over off.
        return getInt("SwitchOverInterval", 0);
    }

    public int getRetries() {
        return getInt("Retries", 0);
    }

    /** Seconds between attempts to reopen the channel. */
    public int getReEstablishInterval() {
        // 30 seconds when the value is missing or not a number.
        return getInt("ReEstablishInterval", 30);
    }

    /** The central's time zone id; empty when not known. */
    public String getCentralTimeZone() {
        return get("centralTimeZone");
    }

    public String getProbeTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** True when the central runs in another time zone, so exported times must be shifted. */
    public boolean getHandleTimeZone() {
        String central = getCentralTimeZone();
        // Time zone IDs are compared as text. An unknown central zone counts as the same zone.
        return !central.isEmpty() && !central.equals(getProbeTimeZone());
    }

    /** Central time minus probe time, in milliseconds. */
    public int getTimeDiff() {
        // 0 when missing. For example, a central clock 5 seconds ahead gives 5000. A value beyond
        // the int range fails to parse and also reads as 0.
        return getInt("timeDiff", 0);
    }
}
