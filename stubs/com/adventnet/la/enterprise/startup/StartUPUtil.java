// Stand-in for the host's firewall-analyzer start-up utility: this server is never an FWA collector.
package com.adventnet.la.enterprise.startup;

public class StartUPUtil {
    private static final StartUPUtil INSTANCE = new StartUPUtil();

    public static StartUPUtil getInstance() {
        return INSTANCE;
    }

    public boolean isCollectorServer() {
        return false;
    }
}
