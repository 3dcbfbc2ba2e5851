// Stand-in for the host's IP SLA monitor counter: no IP SLA monitors here (0).
package com.adventnet.me.opmanager.ipsla;

public class IPSLAUtil {
    private static final IPSLAUtil INSTANCE = new IPSLAUtil();

    public static IPSLAUtil getInstance() {
        return INSTANCE;
    }

    public int getActiveMonitorsCount() {
        return 0;
    }
}
