// Stand-in for the host's MOID to poll id cache: in memory.
package com.me.opmanager.server.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MoidPollIdCacheLoader {
    private static final MoidPollIdCacheLoader INSTANCE = new MoidPollIdCacheLoader();
    private final Map<Long, Set<Long>> map = new ConcurrentHashMap<>();

    public static MoidPollIdCacheLoader getInstance() {
        return INSTANCE;
    }

    public void addMapping(long moid, long pollId) {
        map.computeIfAbsent(moid, k -> ConcurrentHashMap.newKeySet()).add(pollId);
    }
}
