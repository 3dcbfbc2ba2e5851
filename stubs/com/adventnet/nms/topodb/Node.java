// Stand-in for the host's device object.
package com.adventnet.nms.topodb;

import com.adventnet.nms.store.HostStore;

import java.util.Properties;
import java.util.Vector;

public class Node extends TopoObject {
    /** The networks of the node's addresses. */
    public Vector getParentNets() {
        Vector nets = new Vector();
        Properties where = new Properties();
        where.setProperty("PARENTNODE", String.valueOf(getName()));
        try {
            for (Properties row : HostStore.select("IpAddress", where)) {
                nets.add(row.getProperty("PARENTNET"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nets;
    }
}
