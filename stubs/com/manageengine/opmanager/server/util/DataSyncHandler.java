// Stand-in for the host's device data sync to central: not present here; no-op.
package com.manageengine.opmanager.server.util;

import com.adventnet.nms.poll.PolledData;
import java.util.List;

public class DataSyncHandler {
    private static final DataSyncHandler INSTANCE = new DataSyncHandler();

    public static DataSyncHandler getInstance() {
        return INSTANCE;
    }

    public void syncInterface(List interfaces) {
    }

    /** Nothing is sent here, so the send reports failure. */
    public boolean syncDevicesFromProbetoCentral(String deviceName) {
        return false;
    }

    public boolean sendAlertToCentral(String entity) {
        return false;
    }

    public void syncPolledDatas(PolledData pd) {
    }

    public void syncPolledDatas(PolledData pd, boolean isUpdate, boolean isSaved) {
    }
}
