// Stand-in for the host's application-monitor managed object (a ManagedObject subtype with nothing of its own here).
package com.adventnet.me.opmanager.server.apminteg.unifiedmo;

public class APMObject extends com.adventnet.nms.topodb.ManagedObject {
}
