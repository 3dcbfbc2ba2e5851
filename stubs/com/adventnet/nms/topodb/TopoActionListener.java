// Stand-in for the host's topology action listener type; the topology stand-in only records who registers.
package com.adventnet.nms.topodb;

public interface TopoActionListener
{
}
