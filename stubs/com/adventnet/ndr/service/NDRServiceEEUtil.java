// Stand-in for the host's NDR enterprise utility: NDR is not installed here, so no probe tracks NDR; it records the status calls it is handed.
package com.adventnet.ndr.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NDRServiceEEUtil {
    private static final NDRServiceEEUtil INSTANCE = new NDRServiceEEUtil();

    public static NDRServiceEEUtil getInstance() {
        return INSTANCE;
    }

    /** The calls received, each as the method name followed by its arguments. */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    public void broadcastNDRStatusToAllProbes() {
        CALLS.add(new Object[] { "broadcastNDRStatusToAllProbes" });
    }

    public void sendNDRStatusCheckRequest() {
        CALLS.add(new Object[] { "sendNDRStatusCheckRequest" });
    }

    /** No NDR system property is set here. */
    public String getFromNDRSystemProperties(String name) {
        return null;
    }

    public void broadcastNDRStatusToProbes(Long trackedProbeId, long probeId) {
        CALLS.add(new Object[] { "broadcastNDRStatusToProbes", trackedProbeId, probeId });
    }

    public void updateNDRStatusFromProbe(long probeId, boolean enabled) {
        CALLS.add(new Object[] { "updateNDRStatusFromProbe", probeId, enabled });
    }

    public void handleNDRStatusUpdateFromCentral(String trackedProbeId, String trackedProbeName) {
        CALLS.add(new Object[] { "handleNDRStatusUpdateFromCentral", trackedProbeId, trackedProbeName });
    }
}
