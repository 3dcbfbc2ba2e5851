// Stand-in for the host's failed-poll caches: plain in-memory maps and sets; the skip and disabled caches, which nothing here reads, keep nothing.
package com.adventnet.me.opmanager.watchdog.dc;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FailedPDCacheHandler {
    private static final Set<Long> ALERT_RAISED = ConcurrentHashMap.newKeySet();
    private static final Map<Long, Long> SUSPENDED = new ConcurrentHashMap<>(), FIRST_FAILURE = new ConcurrentHashMap<>();
    private static final Map<Long, FailedPollData> ID_VS_FPD = new ConcurrentHashMap<>(), FAILED = new ConcurrentHashMap<>();

    public static void addToSkipCache(Long pollID) {
    }

    public static void addToDisabledPDsCache(Long pollID) {
    }

    public static Map<Long, Long> getSuspendedPds() {
        return SUSPENDED;
    }

    public static Map<Long, Long> getFirstFailureTimeOfPDs() {
        return FIRST_FAILURE;
    }

    public static Set<Long> getAlertRaisedPds() {
        return ALERT_RAISED;
    }

    public static Map<Long, FailedPollData> getIdVsFpd() {
        return ID_VS_FPD;
    }

    public static Map<Long, FailedPollData> getFailedPDs() {
        return FAILED;
    }
}
