// Stand-in for the host's NCM UI push of grid changes: no client is connected here, so nothing is pushed.
package com.adventnet.ncm.api;

public class NCMPushNotificationUtil {
    private static final NCMPushNotificationUtil INSTANCE = new NCMPushNotificationUtil();

    public static NCMPushNotificationUtil getInstance() {
        return INSTANCE;
    }

    public void crudAlertInstantlyNCMGrid(String operation, String table) {
    }

    public void crudAlertInstantlyNCMGrid(String operation, String table, boolean refresh) {
    }
}
