// Stand-in for the host's availability-only node store: no such nodes here.
package com.adventnet.me.opmanager.server.availabilitynode;

public class AvailabilityNodeDBUtil {
    private static final AvailabilityNodeDBUtil INSTANCE = new AvailabilityNodeDBUtil();

    public static AvailabilityNodeDBUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAvailabilityNode(long moID) {
        return false;
    }
}
