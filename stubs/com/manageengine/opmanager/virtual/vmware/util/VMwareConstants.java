// Stand-in for the host's VMware caches: plain in-memory maps.
package com.manageengine.opmanager.virtual.vmware.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VMwareConstants {
    public static final Map<String, String> vmVSAN = new ConcurrentHashMap<>(), hostVSAN = new ConcurrentHashMap<>();
    public static final Map<Long, List<String>> childCredentialsMap = new ConcurrentHashMap<>();
}
