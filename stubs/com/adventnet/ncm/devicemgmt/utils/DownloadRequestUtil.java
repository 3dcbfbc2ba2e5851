// Stand-in for the host's NCM download approval requests: none are kept here.
package com.adventnet.ncm.devicemgmt.utils;

import java.util.HashMap;

public class DownloadRequestUtil {
    private static final DownloadRequestUtil INSTANCE = new DownloadRequestUtil();

    public static DownloadRequestUtil getInstance() {
        return INSTANCE;
    }

    public void createDownloadScheduleRequest(Long scheduleId, Long loginId, String action, HashMap details) {
    }

    public boolean isWaitingForApproval_Schedule(long[] scheduleIds) {
        return false;
    }
}
