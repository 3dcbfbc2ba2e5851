// Stand-in for the host's poll-change observer: told of polled data added (22), modified (21) or removed (26) and of polling-object changes (32 modified, 33 deleted).
package com.adventnet.nms.poll;

import com.adventnet.nms.util.XMLNode;

import java.util.Vector;

public interface PollUnitObserver {
    void update(int type, PolledData pd);

    void update(int type, PollingObject po);

    void update(Vector v);

    void update(XMLNode node);
}
