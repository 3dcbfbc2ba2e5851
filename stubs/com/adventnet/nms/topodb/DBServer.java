// Stand-in for the host's topology database server: holds the topology API.
package com.adventnet.nms.topodb;

public class DBServer {
    public static final TopoAPIImpl topodb = new TopoAPIImpl();
}
