// Stand-in for the host's managed-object DB utility: MOID, row counts and managed devices read from the database.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MODBUtil {
    private static final MODBUtil INSTANCE = new MODBUtil();

    public static MODBUtil getInstance() {
        return INSTANCE;
    }

    /** The MOID of the named managed object, -1 if there is none. */
    public long getMoID(String name) {
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("SELECT MOID FROM ManagedObject WHERE NAME=?");
            ps.setString(1, name);
            try (ResultSet rs = NmsUtil.relapi.executeQuery(ps)) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /** Rows of a table named by the caller (a fixed host table name). */
    public int getRowsCount(String table) {
        try (ResultSet rs = NmsUtil.relapi.query("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Managed devices: managed objects with a monitored-device row (OpManagerObject). */
    public int getAvailableDeviceCount() {
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("SELECT COUNT(*) FROM ManagedObject MO JOIN OpManagerObject OO ON OO.NAME = MO.NAME WHERE MO.MANAGED = ?");
            ps.setString(1, "true");
            try (ResultSet rs = NmsUtil.relapi.executeQuery(ps)) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** The names among these whose device has a virtual type. */
    public List<String> getVirtualDeviceNames(List<String> names) {
        List<String> virtual = new ArrayList<>();
        for (String name : names) {
            OpManagerObject mo = APIUtil.getInstance().getMO(name);
            if (mo != null && mo.getVirtualType() != null && !mo.getVirtualType().isEmpty()) {
                virtual.add(name);
            }
        }
        return virtual;
    }

    /** MOID to name of the comma-separated objects that exist. */
    public Map<Long, String> getMoDetailsForMONames(String names) {
        Map<Long, String> found = new LinkedHashMap<>();
        for (String name : names.split(",")) {
            long id = name.isEmpty() ? -1 : getMoID(name);
            if (id != -1) {
                found.put(id, name);
            }
        }
        return found;
    }

    /** The name of the managed object with that MOID, null if there is none. */
    public String getMONameForId(Long moid) throws Exception {
        PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("SELECT NAME FROM ManagedObject WHERE MOID=?");
        ps.setObject(1, moid);
        try (ResultSet rs = NmsUtil.relapi.executeQuery(ps)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
