// Stand-in for the host's unprocessed-file scan: nothing is reported here (empty).
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;

public class UnprocessedFileUtil {
    private static final UnprocessedFileUtil INSTANCE = new UnprocessedFileUtil();

    public static UnprocessedFileUtil getInstance() {
        return INSTANCE;
    }

    public HashMap<String, String> getUnprocessedFileList(long dailyInterval, long hourlyInterval) {
        return new HashMap<>();
    }
}
