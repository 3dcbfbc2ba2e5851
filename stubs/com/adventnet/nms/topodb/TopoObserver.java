// Stand-in for the host's topology observer type; the topology stand-in only records who registers.
package com.adventnet.nms.topodb;

public interface TopoObserver {
}
