// Stand-in for the host's report utility: default time formatting.
package com.adventnet.me.opmanager.server.report;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportUtil {
    private static final ReportUtil INSTANCE = new ReportUtil();

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    public String formatDefaultTime(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(date);
    }

    public String formatDefaultTime(Long time) {
        return time == null ? "" : formatDefaultTime(new Date(time));
    }
}
