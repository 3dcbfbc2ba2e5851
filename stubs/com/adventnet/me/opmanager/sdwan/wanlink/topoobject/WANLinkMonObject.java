// Stand-in for the host's WAN-link monitor object (a ManagedObject with a target IP).
package com.adventnet.me.opmanager.sdwan.wanlink.topoobject;

import com.adventnet.nms.topodb.ManagedObject;

public class WANLinkMonObject extends ManagedObject {
    public String getTargetIP() {
        return getProperties().getProperty("targetIP");
    }
}
