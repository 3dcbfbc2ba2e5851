// Stand-in for the host's device category record: name, whether status polling is on, poll interval in seconds.
package com.adventnet.me.opmanager.server.category;

public class CategoryObject {
    private final String name;
    private boolean pollEnabled;
    private int pollInterval;

    public CategoryObject(String name, boolean pollEnabled, int pollInterval) {
        this.name = name;
        this.pollEnabled = pollEnabled;
        this.pollInterval = pollInterval;
    }

    public String getName() {
        return name;
    }

    public boolean getIsPollEnabled() {
        return pollEnabled;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public void setPolling(boolean enabled, int interval) {
        pollEnabled = enabled;
        pollInterval = interval;
    }
}
