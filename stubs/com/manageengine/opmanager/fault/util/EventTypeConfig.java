// Stand-in for the host's event-type cache: nothing to reload.
package com.manageengine.opmanager.fault.util;

public class EventTypeConfig {
    private static final EventTypeConfig INSTANCE = new EventTypeConfig();

    public static EventTypeConfig getInstance() {
        return INSTANCE;
    }

    public void loadEventTypeConfigCache() {
    }
}
