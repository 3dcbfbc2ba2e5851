// Stand-in for the host's device object.
package com.adventnet.nms.topodb;

public class Node extends TopoObject
{
}
