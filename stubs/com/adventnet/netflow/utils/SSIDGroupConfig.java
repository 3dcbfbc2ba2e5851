// Stand-in for the host's SSID group cache: no NetFlow here; no-op.
package com.adventnet.netflow.utils;

public class SSIDGroupConfig {
    private static final SSIDGroupConfig INSTANCE = new SSIDGroupConfig();

    public static SSIDGroupConfig getInstance() {
        return INSTANCE;
    }

    public void loadIntoSSIDGroupMap(Long apMacId, boolean add) {
    }
}
