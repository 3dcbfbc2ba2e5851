// Stand-in for the host's failover-service utility: failover is not enabled here; no peer, no nodes, empty parameters.
package com.adventnet.me.itom.framework.fos;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ITOMFosUtil {
    private static final ITOMFosUtil INSTANCE = new ITOMFosUtil();

    public static ITOMFosUtil getInstance() {
        return INSTANCE;
    }

    public boolean isMickeyFosEnabled() {
        return false;
    }

    public boolean isMickeyMultiNodeFosEnabled() {
        return false;
    }

    public Properties getPrimaryAndSecondaryPointOfContact() {
        return new Properties();
    }

    public Properties getFosConfProps() {
        return new Properties();
    }

    public Properties getFosParams() {
        return new Properties();
    }

    public String getFosParamsValueFromDB(String key) {
        return null;
    }

    public String getPrimaryHostName() {
        return null;
    }

    public String getSecondaryHostName() {
        return null;
    }

    public Map<String, String> getCentralNodes() {
        return new HashMap<>();
    }

    public void pushLicenseToPeer() {
    }

    /** No failover peer holds a licence to take over. */
    public boolean handleLicenseUpdate() {
        return false;
    }

    public boolean isInStandbyMode() {
        return false;
    }

    public boolean isDRServer() {
        return false;
    }
}
