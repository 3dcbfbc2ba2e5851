package com.me.opmanager.itomee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MSP probe name to probe id cache. Callers make a new instance each time, so every instance
 * works on the same shared map.
 */
public class OpmeeCacheHandler
{
    private static final Map<String, Long> NAME_TO_ID = new ConcurrentHashMap<String, Long>();

    public void put(long probeId, String name)
    {
        NAME_TO_ID.put(name, probeId);
    }

    public void clear(String name)
    {
        NAME_TO_ID.remove(name);
    }
}
