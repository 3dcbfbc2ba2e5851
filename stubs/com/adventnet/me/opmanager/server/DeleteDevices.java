// Stand-in for the host's device deletion: deletes each device with its sub-elements from the topology.
package com.adventnet.me.opmanager.server;

import com.adventnet.nms.topodb.DBServer;

public class DeleteDevices {
    public void delete(String[] devices) throws Exception {
        for (String device : devices) {
            DBServer.topodb.deleteObjectAndSubElements(device);
        }
    }
}
