// Stand-in for the host's WinRM settings: no WinRM details are kept here (empty).
package com.adventnet.me.opmanager.server.hostresource;

import java.util.Properties;

public class WinRMDBUtil {
    private static final WinRMDBUtil INSTANCE = new WinRMDBUtil();

    public static WinRMDBUtil getInstance() {
        return INSTANCE;
    }

    public Properties getCommonWinrmDetails(String credName) {
        return new Properties();
    }
}
