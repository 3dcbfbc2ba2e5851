// Stand-in for the host's fault event: what happened to which entity, with a severity (1 critical .. 5 clear).
package com.adventnet.nms.eventdb;

import java.io.Serializable;
import java.util.Properties;

public class Event implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int CLEAR = 5, CRITICAL = 1;
    String source, displayName, category, entity, text, eventType, alarmCode;
    int severity = CRITICAL;
    long time;
    final Properties userProps = new Properties();

    /** The fields (EVENTTYPE and ALARMCODE named like the Alert columns) and the user properties. */
    public Properties getProperties() {
        Properties p = new Properties();
        p.putAll(userProps);
        String[][] s = { { "source", source }, { "displayName", displayName }, { "category", category }, { "entity", entity },
            { "text", text }, { "EVENTTYPE", eventType }, { "ALARMCODE", alarmCode } };
        for (String[] kv : s) {
            if (kv[1] != null) {
                p.setProperty(kv[0], kv[1]);
            }
        }
        p.setProperty("severity", String.valueOf(severity));
        p.setProperty("time", String.valueOf(time));
        return p;
    }

    /** Sets the fields named by the keys (case-insensitive); other keys become user properties. */
    public void setProperties(Properties p) {
        for (String key : p.stringPropertyNames()) {
            String v = p.getProperty(key);
            switch (key.toLowerCase()) {
                case "source": source = v; break;
                case "displayname": displayName = v; break;
                case "category": category = v; break;
                case "entity": entity = v; break;
                case "text": text = v; break;
                case "eventtype": eventType = v; break;
                case "alarmcode": alarmCode = v; break;
                case "severity": severity = Integer.parseInt(v.trim()); break;
                case "time": time = Long.parseLong(v.trim()); break;
                default: userProps.setProperty(key, v); break;
            }
        }
    }

    public String getUserProperty(String key) {
        return userProps.getProperty(key);
    }

    public void setUserProperty(String key, String value) {
        userProps.setProperty(key, value);
    }

    public void removeUserProperty(String key) {
        userProps.remove(key);
    }

    public String getSource() {
        return source;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCategory() {
        return category;
    }

    public String getEntity() {
        return entity;
    }

    public String getText() {
        return text;
    }

    public String getEventType() {
        return eventType;
    }

    public int getSeverity() {
        return severity;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getAlarmCode() {
        return alarmCode;
    }

    public void setAlarmCode(String alarmCode) {
        this.alarmCode = alarmCode;
    }

    public void setClearSeverity() {
        severity = CLEAR;
    }

    /** The severity an alarm event has when nothing else is said: critical. */
    public void setDefaultSeverity() {
        severity = CRITICAL;
    }
}
