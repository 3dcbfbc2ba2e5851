// Stand-in for the host's applications-manager add-on check: the add-on is not installed here.
package com.adventnet.me.appmanager;

public class AppManagerAuthUtil {
    public static boolean isAppManagerInstalled() {
        return false;
    }

    public static boolean isAuthTokenBasedAPMPlugin = false;
}
