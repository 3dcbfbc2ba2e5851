// Stand-in for the host's smart-update settings: nothing reads the home and conf folder here, so they are not kept.
package com.adventnet.tools.sum.common.util;

public class SUMUtil {
    public static void setSUMHome(String home) {
    }

    public static void setSmartConfDir(String dir) {
    }
}
