package com.me.opmanager.itomee;

/**
 * MSP probe name to probe id cache. Nothing here reads the cache, so the calls keep nothing.
 */
public class OpmeeCacheHandler {
    /**
     * Calls are no-ops; any id or name, null included, is accepted.
     */
    public void put(long probeId, String name) {
    }

    public void clear(String name) {
    }
}
