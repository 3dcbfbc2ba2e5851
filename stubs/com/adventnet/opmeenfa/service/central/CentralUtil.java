// Stand-in for the host's NFA central utility: NFA is not installed here, so the probe properties and counts it is handed are not kept.
package com.adventnet.opmeenfa.service.central;

import java.util.HashMap;

public class CentralUtil {
    private static final CentralUtil INSTANCE = new CentralUtil();

    public static CentralUtil getInstance() {
        return INSTANCE;
    }

    public void updateNFAProbeRegionalProperties(String regionId, String name, String value) {
    }

    public void updateRegionalCountDetails(String regionId, HashMap<Integer, Long[]> counts) {
    }
}
