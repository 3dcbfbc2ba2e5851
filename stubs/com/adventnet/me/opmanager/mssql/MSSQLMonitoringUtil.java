// Stand-in for the host's MSSQL monitor switch: no such monitors exist here; no-op.
package com.adventnet.me.opmanager.mssql;

public class MSSQLMonitoringUtil {
    public static void enableMSSQLMonitors(boolean enable) {
    }
}
