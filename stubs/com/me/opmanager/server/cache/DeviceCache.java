// Stand-in for the host's cached device entry: name, category, MO id and probe id of an OpManagerObject.
package com.me.opmanager.server.cache;

public class DeviceCache {
    private final String category;
    private final long moID;
    private String name;
    private long probeID = -1;

    public DeviceCache(String category, long moID) {
        this.category = category;
        this.moID = moID;
    }

    public DeviceCache(String name, String category, long moID, long probeID) {
        this(category, moID);
        this.name = name;
        this.probeID = probeID;
    }

    public String getName() {
        return name;
    }

    public long getProbeID() {
        return probeID;
    }

    public String getCategory() {
        return category;
    }

    public long getMoID() {
        return moID;
    }
}
