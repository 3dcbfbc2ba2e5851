// Stand-in for the host's alarm-suppression store: none is kept here; no-op.
package com.manageengine.opmanager.fault.alarmsuppression;

public class SuppressAlarmDBUtil
{
    private static final SuppressAlarmDBUtil INSTANCE = new SuppressAlarmDBUtil();

    public static SuppressAlarmDBUtil getInstance()
    {
        return INSTANCE;
    }

    public void notifyDeleteProbe(long probeId)
    {
    }
}
