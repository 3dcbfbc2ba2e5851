// Stand-in for the host's NCM device-group id map of a probe: no mapping is held, so ids stay as received.
package com.adventnet.ncm.compliance;

public class NCMEEDeviceGroupIdMappingCache {
    private static final NCMEEDeviceGroupIdMappingCache INSTANCE = new NCMEEDeviceGroupIdMappingCache();

    public static NCMEEDeviceGroupIdMappingCache getInstance() {
        return INSTANCE;
    }

    public Long getProbeDeviceGroupId(Long centralId) {
        return centralId;
    }
}
