// Stand-in for the host's processing-time statistics: keeps each probe's latest processed data time in memory (now when none is known).
package com.manageengine.opmanager.server.diagnostics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EEDataProcessingStatHandler {
    private static final EEDataProcessingStatHandler INSTANCE = new EEDataProcessingStatHandler();
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    public static EEDataProcessingStatHandler getInstance() {
        return INSTANCE;
    }

    public boolean getLogEERequest() {
        return false;
    }

    public void addProcessingTime(String probeName, long dataCreatedTime) {
        LAST.merge(probeName, dataCreatedTime, Math::max);
    }

    public long getLastProcessedDataTime(String probeName) {
        return LAST.getOrDefault(probeName, System.currentTimeMillis());
    }
}
