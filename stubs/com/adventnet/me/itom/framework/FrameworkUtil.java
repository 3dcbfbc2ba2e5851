// Stand-in for the host's framework product info: no product id or context is set here (0).
package com.adventnet.me.itom.framework;

public class FrameworkUtil {
    public static int getProductId() {
        return 0;
    }

    public static int getProductContext() {
        return 0;
    }
}
