// Stand-in for the host's URL-monitor utility: URL monitoring is not restricted here.
package com.adventnet.me.opmanager.urlmonitor;

public class UrlDataUtils {
    public static boolean isURLMonitoringRestricted() {
        return false;
    }

    private static final UrlDataUtils INSTANCE = new UrlDataUtils();

    public static UrlDataUtils getInstance() {
        return INSTANCE;
    }

    /** No URL search index here; no-op. */
    public void removeURLsFromSearchByDevices(java.util.List names) {
    }
}
