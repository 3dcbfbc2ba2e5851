// Stand-in for the host's NCM resource utility: no NCM module here, so no connection spec is kept; no-op.
package com.adventnet.ncm.devicemgmt.utils;

import java.util.HashMap;

public class AddResource {
    private static final AddResource INSTANCE = new AddResource();

    public static AddResource getInstance() {
        return INSTANCE;
    }

    public HashMap getSnmpConnectionParametersMap(String connectionSpecName, String ipAddress) {
        HashMap map = new HashMap();
        map.put("name", connectionSpecName);
        map.put("address", ipAddress);
        return map;
    }

    public void createSnmpConnectionSpec(HashMap params) {
    }
}
