// Stand-in for the host's remote collector object (a ManagedObject subtype).
package com.me.itom.remotecollector.server.model;

import com.adventnet.nms.topodb.ManagedObject;

public class RemoteCollector extends ManagedObject {
}
