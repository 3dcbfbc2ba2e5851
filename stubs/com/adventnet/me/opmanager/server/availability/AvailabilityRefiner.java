// Stand-in for the host's availability refiner audit: audit entries are dropped here.
package com.adventnet.me.opmanager.server.availability;

import java.util.Map;

public class AvailabilityRefiner {
    private static final AvailabilityRefiner INSTANCE = new AvailabilityRefiner();

    public static AvailabilityRefiner getInstance() {
        return INSTANCE;
    }

    public void auditRefiner(Map audit) {
    }
}
