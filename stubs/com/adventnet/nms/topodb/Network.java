// Stand-in for the host's network object.
package com.adventnet.nms.topodb;

public class Network extends TopoObject {
}
