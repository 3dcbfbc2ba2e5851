// Stand-in for the host's DB utility: device properties {NAME, PROBEID} read from ManagedObject; no NCM devices here (0).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class OpManagerDBUtil {
    private static final OpManagerDBUtil INSTANCE = new OpManagerDBUtil();

    public static OpManagerDBUtil getInstance() {
        return INSTANCE;
    }

    public void closeResultSetAndPreparedStmt(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (Exception e) {
            // already closed
        }
    }

    public int getNCM_ManagedDeviceCount() {
        return 0;
    }

    /** {name, probe id} of the managed object, or null if it is not found. */
    public String[] getDeviceProps(String name) {
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("SELECT NAME, PROBEID FROM ManagedObject WHERE NAME=?");
            ps.setString(1, name);
            try (ResultSet rs = NmsUtil.relapi.executeQuery(ps)) {
                return rs.next() ? new String[] {rs.getString(1), rs.getString(2)} : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
