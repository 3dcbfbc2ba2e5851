// Stand-in for the host's event-correlation store: no logical groups exist here, so a group has no devices on any probe.
package com.adventnet.me.opmanager.aiops.problem.util;

import java.util.HashMap;
import java.util.Map;

public class EventCorrelationDBUtil {
    private static final EventCorrelationDBUtil INSTANCE = new EventCorrelationDBUtil();

    public static EventCorrelationDBUtil getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getProbeToDevicesMapForGroup(long groupId) {
        return new HashMap<>();
    }
}
