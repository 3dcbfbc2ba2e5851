// Stand-in for the host's alarm cache: alarms are read from the Alert table (by ID or ENTITY).
package com.me.opmanager.server.cache;

import com.adventnet.nms.store.HostStore;
import java.util.List;
import java.util.Properties;

public class AlarmCacheHandler {
    private static final AlarmCacheHandler INSTANCE = new AlarmCacheHandler();

    public static AlarmCacheHandler getInstance() {
        return INSTANCE;
    }

    /** The entity of the alarm with this id, null if there is none. */
    public String getEntityById(String id) {
        Properties row = first("ID", id);
        return row == null ? null : row.getProperty("ENTITY");
    }

    public AlarmCache getAlarmCache(String entity) {
        Properties row = first("ENTITY", entity);
        return row == null ? null : new AlarmCache(row);
    }

    private static Properties first(String column, String value) {
        if (value == null) {
            return null;
        }
        Properties where = new Properties();
        where.setProperty(column, value.trim());
        try {
            List<Properties> rows = HostStore.select("Alert", where);
            return rows.isEmpty() ? null : rows.get(0);
        } catch (Exception e) {
            return null;
        }
    }
}
