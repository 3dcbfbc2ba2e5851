// Stand-in for the host's device lookup: a name is a device when the topology holds it as a Node.
package com.me.opmanager.server.topo;

import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.Node;

public class DeviceTopoUtil
{
    private static final DeviceTopoUtil INSTANCE = new DeviceTopoUtil();

    public static DeviceTopoUtil getInstance()
    {
        return INSTANCE;
    }

    public boolean isDevice(String name, boolean fromDB) throws Exception
    {
        return DBServer.topodb.getByName(name) instanceof Node;
    }
}
