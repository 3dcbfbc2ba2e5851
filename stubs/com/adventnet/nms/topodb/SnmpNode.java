// Stand-in for the host's SNMP device object.
package com.adventnet.nms.topodb;

public class SnmpNode extends Node {
}
