// Stand-in for the host's failed-poll record.
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedPollData {
    public FailedPollData(Long pollID, int monitorType, int status, int severity) {
    }
}
