// Stand-in for the host's VMware data source: no VMware data here (null).
package com.manageengine.opmanager.virtual.vmware.util;

import com.adventnet.persistence.DataObject;

public class VMwareDBUtil {
    private static final VMwareDBUtil INSTANCE = new VMwareDBUtil();

    public static VMwareDBUtil getInstance() {
        return INSTANCE;
    }

    public DataObject getVMCentralSyncDO(String entityId) {
        return null;
    }

    public DataObject getDatastoreCentralSyncDO(String entityId) {
        return null;
    }
}
