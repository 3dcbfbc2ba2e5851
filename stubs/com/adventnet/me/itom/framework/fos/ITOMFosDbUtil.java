// Stand-in for the host's failover database helper: failover is not enabled, no serving node.
package com.adventnet.me.itom.framework.fos;

public class ITOMFosDbUtil {
    public static String getServingNodeIP() {
        return null;
    }
}
