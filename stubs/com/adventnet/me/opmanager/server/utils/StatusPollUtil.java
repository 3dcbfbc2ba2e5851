// Stand-in for the host's status-poll settings: category poll intervals go to the CategoryHandler holder; global device-down poll counts and messages are kept in memory.
package com.adventnet.me.opmanager.server.utils;

import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.category.CategoryObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StatusPollUtil {
    private static final Map<String, Object> DEVICE_DOWN = new HashMap<>(Map.of("attentionPollCount", 1, "troublePollCount", 1,
        "criticalPollCount", 1, "attentionMsg", "", "troubleMsg", "", "criticalMsg", ""));

    /** Category name to {MONITOR, INTERVAL in minutes}. */
    public static void saveStatusPollDetails(Map<String, Properties> details) {
        for (Map.Entry<String, Properties> e : details.entrySet()) {
            boolean monitor = Boolean.parseBoolean(e.getValue().getProperty("MONITOR"));
            int interval = Integer.parseInt(e.getValue().getProperty("INTERVAL")) * 60;
            CategoryObject cat = null;
            for (CategoryObject c : CategoryHandler.getInstance().getAllCategoriesInfo()) {
                cat = e.getKey().equals(c.getName()) ? c : cat;
            }
            if (cat == null) {
                CategoryHandler.getInstance().getAllCategoriesInfo().add(new CategoryObject(e.getKey(), monitor, interval));
            } else {
                cat.setPolling(monitor, interval);
            }
        }
    }

    public static synchronized Map getDevicePollingConfigurations() {
        return new HashMap<>(DEVICE_DOWN);
    }

    public static synchronized boolean updateDevicePollingConfigurations(int attention, int trouble, int critical, String attentionMsg, String troubleMsg, String criticalMsg) {
        DEVICE_DOWN.put("attentionPollCount", attention);
        DEVICE_DOWN.put("troublePollCount", trouble);
        DEVICE_DOWN.put("criticalPollCount", critical);
        DEVICE_DOWN.put("attentionMsg", attentionMsg);
        DEVICE_DOWN.put("troubleMsg", troubleMsg);
        DEVICE_DOWN.put("criticalMsg", criticalMsg);
        return true;
    }
}
