// Stand-in for the host's failed-credential cache: device name to protocols, in memory.
package com.adventnet.me.opmanager.watchdog.dc;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FailedCredentialUtil {
    private static final Map<String, Set<String>> CACHE = new ConcurrentHashMap<>();

    public static void addFailedCredentilalInfoToCache(String deviceName, String protocol) {
        CACHE.computeIfAbsent(deviceName, k -> ConcurrentHashMap.newKeySet()).add(protocol);
    }
}
