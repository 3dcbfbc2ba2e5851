// Stand-in for the host's user store: the one user here (the administrator) has user id 1.
package com.adventnet.me.opmanager.server.util;

public class MickeyLiteUtil {
    public static long getUserId(String userName) {
        return 1L;
    }
}
