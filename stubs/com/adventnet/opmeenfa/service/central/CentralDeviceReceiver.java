// Stand-in for the host's NFA central device receiver: NFA is not installed here; it records the device details it is handed.
package com.adventnet.opmeenfa.service.central;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CentralDeviceReceiver {
    private static final CentralDeviceReceiver INSTANCE = new CentralDeviceReceiver();

    public static CentralDeviceReceiver getInstance() {
        return INSTANCE;
    }

    /** The calls received, each as the method name followed by its arguments. */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    public void updateDeviceDetails(String regionId, LinkedHashMap<String, Object> deviceDetails, HashMap<String, Object> params) {
        CALLS.add(new Object[] { "updateDeviceDetails", regionId, deviceDetails, params });
    }

    public void updateRuntimeConfigDetails(String regionId, LinkedHashMap<String, Object> deviceDetails, HashMap<String, Object> params) {
        CALLS.add(new Object[] { "updateRuntimeConfigDetails", regionId, deviceDetails, params });
    }
}
