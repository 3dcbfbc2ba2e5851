// Stand-in for the host's VxRail cache: the names of VxRail devices, in memory.
package com.manageengine.opmanager.vxrail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VxRailConstants {
    public static final List<String> vxrailDeviceMOList = new CopyOnWriteArrayList<>();
}
