// Stand-in for the host's path utility: rootDir is the instance home (ends with a separator).
package com.adventnet.nms.util;

public class PureUtils {
    public static final String rootDir = InstanceSettings.home();
}
