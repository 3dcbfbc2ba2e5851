// Stand-in for the host's topology action listener type: told of each object added, updated or deleted.
package com.adventnet.nms.topodb;

public interface TopoActionListener {
    void update(TopoNotificationEvent evt);
}
