// Stand-in for the host's firewall-analyzer collector link: no FWA collector here, so nothing is sent (no reply).
package com.adventnet.la.enterprise;

public class FwaEEFosUtil {
    private static final FwaEEFosUtil INSTANCE = new FwaEEFosUtil();

    public static FwaEEFosUtil getInstance() {
        return INSTANCE;
    }

    public Object sendDataToCentral(String dataType, Object data) {
        return null;
    }
}
