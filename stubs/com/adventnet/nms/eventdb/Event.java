// Stand-in for the host's fault event: what happened to which entity, with a severity (1 critical .. 5 clear).
package com.adventnet.nms.eventdb;

import java.io.Serializable;

public class Event implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final int CLEAR = 5, CRITICAL = 1;
    String source, displayName, category, entity, text, eventType, alarmCode;
    int severity = CRITICAL;
    long time;

    public void setSource(String source)
    {
        this.source = source;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public void setEntity(String entity)
    {
        this.entity = entity;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setEventType(String eventType)
    {
        this.eventType = eventType;
    }

    public String getAlarmCode()
    {
        return alarmCode;
    }

    public void setAlarmCode(String alarmCode)
    {
        this.alarmCode = alarmCode;
    }

    public void setClearSeverity()
    {
        severity = CLEAR;
    }

    /** The severity an alarm event has when nothing else is said: critical. */
    public void setDefaultSeverity()
    {
        severity = CRITICAL;
    }
}
