// Stand-in for the host's log of notifications sent per alarm: nothing is logged here (no-op).
package com.adventnet.me.opmanager.server.util;

public class NotificationSentLogs {
    private static final NotificationSentLogs INSTANCE = new NotificationSentLogs();

    public static NotificationSentLogs getInstance() {
        return INSTANCE;
    }

    public void removeFromNotificationSentLog(String entity) {
    }
}
