// Stand-in for the host's load-balancer child object KempVSObject (a ManagedObject subtype).
package com.me.opmanager.server.loadbalancer.topoobject;

import com.adventnet.nms.topodb.ManagedObject;

public class KempVSObject extends ManagedObject {
}
