// Stand-in for the host's alert: an entity's current alarm (a row of table Alert).
package com.adventnet.nms.alertdb;

import com.adventnet.nms.eventdb.Event;

import java.io.Serializable;
import java.util.Properties;

public class Alert implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int severity;

    public Alert(int severity) {
        this.severity = severity;
    }

    public int getSeverity() {
        return severity;
    }

    private final Properties props = new Properties();
    private Event event;

    /** The alert of a row of table Alert (columns as upper-case keys), raised or changed by the event (null when read back). */
    public Alert(Properties row, Event event) {
        this(Integer.parseInt(row.getProperty("SEVERITY", "5")));
        props.putAll(row);
        this.event = event;
    }

    /** The alert's columns (ENTITY, CATEGORY, EVENTTYPE, ALARMCODE, WHO, ACKBY, ...). */
    public Properties getProperties() {
        return props;
    }

    public String getEntity() {
        return props.getProperty("ENTITY");
    }

    public String getCategory() {
        return props.getProperty("CATEGORY");
    }

    public Event getEvent() {
        return event;
    }

    /** The row id; -1 for an alert that is not stored. */
    public long getId() {
        return Long.parseLong(props.getProperty("ID", "-1"));
    }

    public void setWho(String who) {
        props.setProperty("WHO", who);
    }

    public long getAckBy() {
        return Long.parseLong(props.getProperty("ACKBY", "-1"));
    }

    public void setAckBy(long ackBy) {
        props.setProperty("ACKBY", String.valueOf(ackBy));
    }

    public void setAckAt(long ackAt) {
        props.setProperty("ACKAT", String.valueOf(ackAt));
    }
}
