// Stand-in for the host's alarm history tables: one table, AlarmHistory.
package com.adventnet.me.opmanager.server.dynamictables;

public class AlarmHistoryTableHandler {
    private static final AlarmHistoryTableHandler INSTANCE = new AlarmHistoryTableHandler();

    public static AlarmHistoryTableHandler getInstance() {
        return INSTANCE;
    }

    public String getActiveAlarmHistoryTable() {
        return "AlarmHistory";
    }
}
