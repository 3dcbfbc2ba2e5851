// Stand-in for the host's NCM usage statistics: nothing is tracked here.
package com.adventnet.ncm.api;

public class UserStatisticsTracker {
    private static final UserStatisticsTracker INSTANCE = new UserStatisticsTracker();

    public static UserStatisticsTracker getInstance() {
        return INSTANCE;
    }

    public String getNCMClientStatistics(String key) {
        return null;
    }

    public void updateNCMClientStatistics(String key, String value) {
    }

    public void addOrIncrementNCMClientStatistics(String key) {
    }
}
