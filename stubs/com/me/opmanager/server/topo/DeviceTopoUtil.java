// Stand-in for the host's device lookup: a name is a device when the topology holds it as a Node.
package com.me.opmanager.server.topo;

import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.Node;

public class DeviceTopoUtil {
    private static final DeviceTopoUtil INSTANCE = new DeviceTopoUtil();

    public static DeviceTopoUtil getInstance() {
        return INSTANCE;
    }

    public boolean isDevice(String name, boolean fromDB) throws Exception {
        return DBServer.topodb.getByName(name) instanceof Node;
    }

    /** The device ids of a comma-separated id list. */
    public java.util.HashSet<Long> filterDevices(String ids) {
        java.util.HashSet<Long> result = new java.util.HashSet<>();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                result.add(Long.valueOf(id.trim()));
            }
        }
        return result;
    }
}
