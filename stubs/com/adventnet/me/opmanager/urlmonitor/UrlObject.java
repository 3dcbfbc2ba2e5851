// Stand-in for the host's URL-monitor managed object (a ManagedObject subtype with nothing of its own here).
package com.adventnet.me.opmanager.urlmonitor;

public class UrlObject extends com.adventnet.nms.topodb.ManagedObject {
}
