/*
 * Maps the probe fields of a region topology object between string key/value pairs and Properties.
 * set parses lower-case keys into typed fields and hands any other key to the ManagedObject
 * handling. getProperties adds the same fields, under camel-case names, to the base properties.
 */
package com.me.opmanager.extranet.remote.services.common.model;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * The topology object of a registered probe (type "Region") on the central server. Besides the
 * ManagedObject fields it keeps what the probe reported at registration and the link state:
 * intervals in seconds, the clock difference in milliseconds and the last time data came in.
 * Stored in table RegionalServerInfo; the probe's "isInstallation" flag is column FRESHINST.
 */
public class RegionalServerInfo extends ManagedObject {
    private static final long serialVersionUID = 1L;
    private long startID, lastUpdateTime, timeDiff;
    /**
     * These defaults hold until set receives readinterval or writeinterval.
     */
    private int readInterval = 5, writeInterval = 300;
    /**
     * Kept as an Integer so that an unset port stays null rather than 0.
     */
    private Integer natPort;
    private String freshInst, osName, ipAddress, timeZone, dnsName, natName, natProtocol;

    @Override
    protected boolean set(String k, String v) {
        // Keys match case-sensitively and only in lower case; for example, "startID" falls through
        // to the base class. A null key throws NullPointerException from the string switch.
        switch (k) {
            // A non-numeric value throws NumberFormatException out of set, here and in the other
            // numeric cases.
            case "startid": startID = Long.parseLong(v); break;
            case "lastupdatetime": lastUpdateTime = Long.parseLong(v); break;
            case "timediff": timeDiff = Long.parseLong(v); break;
            case "readinterval": readInterval = Integer.parseInt(v); break;
            case "writeinterval": writeInterval = Integer.parseInt(v); break;
            case "natport": natPort = Integer.valueOf(v); break;
            // Both spellings fill the same field, so if both arrive, the later one wins.
            case "freshinst":
            case "isinstallation": freshInst = v; break;
            case "osname": osName = v; break;
            case "ipaddress": ipAddress = v; break;
            case "timezone": timeZone = v; break;
            case "dnsname": dnsName = v; break;
            case "natname": natName = v; break;
            case "natprotocol": natProtocol = v; break;
            // The base class's result decides whether an unknown key counts as handled.
            default: return super.set(k, v);
        }
        // True tells the caller that this class consumed the key.
        return true;
    }

    @Override
    public Properties getProperties() {
        // Starts from the base properties so that the ManagedObject fields come along.
        Properties p = super.getProperties();
        put(p, "startID", startID);
        put(p, "lastUpdateTime", lastUpdateTime);
        put(p, "timeDiff", timeDiff);
        put(p, "readInterval", readInterval);
        put(p, "writeInterval", writeInterval);
        put(p, "natPort", natPort);
        put(p, "freshInst", freshInst);
        put(p, "osName", osName);
        put(p, "ipAddress", ipAddress);
        put(p, "timeZone", timeZone);
        put(p, "dnsName", dnsName);
        put(p, "natName", natName);
        put(p, "natProtocol", natProtocol);
        return p;
    }

    public void setStartID(long startID) {
        this.startID = startID;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }

    public int getReadInterval() {
        return readInterval;
    }

    public int getWriteInterval() {
        return writeInterval;
    }

    public String getOsName() {
        return osName;
    }

    public String getNatName() {
        return natName;
    }

    public int getNatPort() {
        // Reports 0 when no natport has been set.
        return natPort == null ? 0 : natPort;
    }

    public String getNatProtocol() {
        return natProtocol;
    }
}
