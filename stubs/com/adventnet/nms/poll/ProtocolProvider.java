// Stand-in for the host's polling-protocol provider type: collects data for a batch of polled entities.
package com.adventnet.nms.poll;

import java.util.Vector;

public interface ProtocolProvider {
    void collectData(Vector data);
}
