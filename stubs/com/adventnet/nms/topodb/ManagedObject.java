// Stand-in for the host's topology object base type: the ManagedObject fields, its properties map and user properties.
package com.adventnet.nms.topodb;

import java.io.Serializable;
import java.util.Properties;

public class ManagedObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name, displayName, ownerName, type, tester, uClass, classname, webNMS, parentKey;
    private boolean managed = true, isContainer, isGroup, isDCD, statusPollEnabled = true;
    private int status = 5, failureThreshold = 1, state, pollInterval = 300, failureCount;
    private long createTime, modTime, moID, probeID, siteID;
    private final Properties userProperties = new Properties();

    public ManagedObject() {
        classname = getClass().getSimpleName();
    }

    /** Sets the fields named by the keys (case-insensitive); other keys become user properties. */
    public void setProperties(Properties p) {
        for (String key : p.stringPropertyNames()) {
            if (!set(key.toLowerCase(), p.getProperty(key))) {
                userProperties.setProperty(key, p.getProperty(key));
            }
        }
    }

    /** Sets the field of a lower-case property key; subtypes handle theirs and pass the rest on. */
    protected boolean set(String k, String v) {
        switch (k) {
            case "name": name = v; break;
            case "displayname": displayName = v; break;
            case "ownername": ownerName = v; break;
            case "type": type = v; break;
            case "tester": tester = v; break;
            case "uclass": uClass = v; break;
            case "classname": classname = v; break;
            case "webnms": webNMS = v; break;
            case "parentkey": parentKey = v; break;
            case "managed": managed = Boolean.parseBoolean(v); break;
            case "iscontainer": isContainer = Boolean.parseBoolean(v); break;
            case "isgroup": isGroup = Boolean.parseBoolean(v); break;
            case "isdcd": isDCD = Boolean.parseBoolean(v); break;
            case "statuspollenabled": statusPollEnabled = Boolean.parseBoolean(v); break;
            case "status": status = Integer.parseInt(v); break;
            case "failurethreshold": failureThreshold = Integer.parseInt(v); break;
            case "state": state = Integer.parseInt(v); break;
            case "pollinterval": pollInterval = Integer.parseInt(v); break;
            case "failurecount": failureCount = Integer.parseInt(v); break;
            case "createtime": createTime = Long.parseLong(v); break;
            case "modtime": modTime = Long.parseLong(v); break;
            case "moid": moID = Long.parseLong(v); break;
            case "probeid": probeID = Long.parseLong(v); break;
            case "siteid": siteID = Long.parseLong(v); break;
            default: return false;
        }
        return true;
    }

    public Properties getProperties() {
        Properties p = new Properties();
        p.putAll(userProperties);
        put(p, "name", name);
        put(p, "displayName", getDisplayName());
        put(p, "ownerName", ownerName);
        put(p, "type", type);
        put(p, "tester", tester);
        put(p, "uClass", uClass);
        put(p, "classname", classname);
        put(p, "webNMS", webNMS);
        put(p, "parentKey", parentKey);
        put(p, "managed", managed);
        put(p, "isContainer", isContainer);
        put(p, "isGroup", isGroup);
        put(p, "isDCD", isDCD);
        put(p, "statusPollEnabled", statusPollEnabled);
        put(p, "status", status);
        put(p, "failureThreshold", failureThreshold);
        put(p, "state", state);
        put(p, "pollInterval", pollInterval);
        put(p, "failureCount", failureCount);
        put(p, "createTime", createTime);
        put(p, "modTime", modTime);
        put(p, "moID", moID);
        put(p, "probeID", probeID);
        put(p, "siteID", siteID);
        return p;
    }

    protected static void put(Properties p, String key, Object value) {
        if (value != null) {
            p.setProperty(key, String.valueOf(value));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** An object given no display name shows its name. */
    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getManaged() {
        return managed;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getState() {
        return state;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public void setTester(String tester) {
        this.tester = tester;
    }

    public void setUClass(String uClass) {
        this.uClass = uClass;
    }

    public String getClassname() {
        return classname;
    }

    public String getWebNMS() {
        return webNMS;
    }

    public void setWebNMS(String webNMS) {
        this.webNMS = webNMS;
    }

    public String getParentKey() {
        return parentKey;
    }

    public boolean getStatusPollEnabled() {
        return statusPollEnabled;
    }

    public String getUserProperty(String key) {
        return userProperties.getProperty(key);
    }

    /** The state, status-change and status-update times travel as user properties; -1 when unknown. */
    private long time(String key) {
        return Long.parseLong(userProperties.getProperty(key, "-1"));
    }

    public long getStateChangeTime() {
        return time("stateChangeTime");
    }

    public void setStateChangeTime(long t) {
        userProperties.setProperty("stateChangeTime", String.valueOf(t));
    }

    public long getStatusChangeTime() {
        return time("statusChangeTime");
    }

    public void setStatusChangeTime(long t) {
        userProperties.setProperty("statusChangeTime", String.valueOf(t));
    }

    public long getStatusUpdateTime() {
        return time("statusUpdateTime");
    }

    public void setStatusUpdateTime(long t) {
        userProperties.setProperty("statusUpdateTime", String.valueOf(t));
    }

    public void setStatusPollEnabled(boolean statusPollEnabled) {
        this.statusPollEnabled = statusPollEnabled;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setModTime(long modTime) {
        this.modTime = modTime;
    }

    public long getMoID() {
        return moID;
    }

    public void setMoID(long moID) {
        this.moID = moID;
    }

    public long getProbeID() {
        return probeID;
    }

    public void setProbeID(long probeID) {
        this.probeID = probeID;
    }

    public long getSiteID() {
        return siteID;
    }

    public void setSiteID(long siteID) {
        this.siteID = siteID;
    }
}
