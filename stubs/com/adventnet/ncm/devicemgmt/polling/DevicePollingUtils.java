// Stand-in for the host's NCM polling utility: no schedules exist here.
package com.adventnet.ncm.devicemgmt.polling;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

public class DevicePollingUtils {
    private static final DevicePollingUtils INSTANCE = new DevicePollingUtils();

    public static DevicePollingUtils getInstance() {
        return INSTANCE;
    }

    public DataObject getScheduleDetailsByScheduleId(long scheduleId) {
        return new WritableDataObject();
    }
}
