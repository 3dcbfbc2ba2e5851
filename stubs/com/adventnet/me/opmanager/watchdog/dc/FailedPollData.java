// Stand-in for the host's failed-poll record.
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedPollData
{
    public final Long pollID;
    public final int monitorType, status, severity;

    public FailedPollData(Long pollID, int monitorType, int status, int severity)
    {
        this.pollID = pollID;
        this.monitorType = monitorType;
        this.status = status;
        this.severity = severity;
    }
}
