// Stand-in for the host's WAN-link site object (a ManagedObject with a module name).
package com.adventnet.me.opmanager.sdwan.wanlink.topoobject;

import com.adventnet.nms.topodb.ManagedObject;

public class WANLinkSiteObject extends ManagedObject {
    public String getModule() {
        return getProperties().getProperty("module");
    }
}
