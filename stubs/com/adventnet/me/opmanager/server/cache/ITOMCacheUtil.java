// Stand-in for the host's named caches: no API keys or users are cached here (always a miss).
package com.adventnet.me.opmanager.server.cache;

public class ITOMCacheUtil {
    private static final ITOMCacheUtil INSTANCE = new ITOMCacheUtil();

    public static ITOMCacheUtil getInstance() {
        return INSTANCE;
    }

    public Object get(String cacheName, Object key) {
        return null;
    }
}
