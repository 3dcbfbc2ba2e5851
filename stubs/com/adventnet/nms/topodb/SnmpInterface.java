// Stand-in for the host's interface object (an IpAddress of a node).
package com.adventnet.nms.topodb;

public class SnmpInterface extends IpAddress {
}
