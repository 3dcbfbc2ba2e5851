// Stand-in for the host's NCM device management utility: no device system details exist here.
package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

public class DeviceMgmtUtils {
    private static final DeviceMgmtUtils INSTANCE = new DeviceMgmtUtils();

    public static DeviceMgmtUtils getInstance() {
        return INSTANCE;
    }

    public DataObject getSystemDetailsValues() {
        return new WritableDataObject();
    }
}
