/*
 * Sends a ten-minute new-device-details request from the probe. The central receiver must get
 * exactly one updateDeviceDetails call carrying the sending region, the device map and the
 * additional parameters map, in that order.
 */
package com.me.opmanager.itomee.nfa.noc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

import com.adventnet.opmeenfa.service.central.CentralDeviceReceiver;
import com.me.opmanager.itomee.TwoRoles;

class OPMEENFADeviceDetailsListenerTest {
    @Test
    void newDeviceDetailsFromTheProbeReachTheCentralReceiver() throws Exception {
        String region = TwoRoles.central();
        OPMEENFADeviceDetailsListener.getInstance().shutDown();
        OPMEENFADeviceDetailsListener.getInstance();
        // The device map is keyed by address; assertArrayEquals compares it with the received one
        // through equals.
        LinkedHashMap<String, Object> devices = new LinkedHashMap<>();
        devices.put("10.0.0.1", "router-1");
        HashMap<String, Object> params = new HashMap<>();
        params.put("interval", 10);
        HashMap<String, Object> request = new HashMap<>();
        request.put("OperationType", OPMEENFADeviceDetailsListener.OPERATION_10MIN_NEW_DEVICE_DETAILS);
        request.put("ResourceObject", devices);
        request.put("AdditionalParameters", params);
        // Cleared after the listener is rebuilt, so only the call from this post is counted.
        CentralDeviceReceiver.CALLS.clear();

        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request, 3101)));

        assertEquals(1, CentralDeviceReceiver.CALLS.size());
        assertArrayEquals(new Object[] {"updateDeviceDetails", region, devices, params}, CentralDeviceReceiver.CALLS.get(0));
    }
}
