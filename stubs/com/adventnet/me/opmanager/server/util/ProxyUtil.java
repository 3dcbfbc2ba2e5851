// Stand-in for the host's proxy settings cache: nothing to reload.
package com.adventnet.me.opmanager.server.util;

public class ProxyUtil {
    private static final ProxyUtil INSTANCE = new ProxyUtil();

    public static ProxyUtil getInstance() {
        return INSTANCE;
    }

    public void updateProxyPostHandle() {
    }
}
