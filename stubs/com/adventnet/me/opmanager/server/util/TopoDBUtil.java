// Stand-in for the host's topology DB utility: runs a statement with values bound by the given types.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

public class TopoDBUtil {
    public static final int INT = 1, STRING = 2, LONG = 3;
    private static final TopoDBUtil INSTANCE = new TopoDBUtil();

    public static TopoDBUtil getInstance() {
        return INSTANCE;
    }

    /** One "?" per item of the comma-separated list. */
    public String getQuesCommasforPS(String csv) {
        return String.join(",", Collections.nCopies(csv.split(",").length, "?"));
    }

    public void addPsValueTypeForList(String csv, ArrayList values, ArrayList<Integer> types, int type) {
        for (String v : csv.split(",")) {
            values.add(v.trim());
            types.add(type);
        }
    }

    /** Runs an update with the values bound by their types; the statement argument is not used. */
    public static int execute(PreparedStatement unused, String sql, ArrayList values, ArrayList<Integer> types) throws SQLException {
        try (PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                String v = String.valueOf(values.get(i));
                int t = types.get(i);
                if (t == LONG) {
                    ps.setLong(i + 1, Long.parseLong(v));
                } else if (t == INT) {
                    ps.setInt(i + 1, Integer.parseInt(v));
                } else {
                    ps.setString(i + 1, v);
                }
            }
            return ps.executeUpdate();
        }
    }

    /** The connection argument is not used; the statement runs on the pool's connection. */
    public static ResultSet getResultSet(Connection con, String sql, ArrayList values, ArrayList<Integer> types) throws SQLException {
        PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            String v = String.valueOf(values.get(i));
            int t = types.get(i);
            if (t == LONG) {
                ps.setLong(i + 1, Long.parseLong(v));
            } else if (t == INT) {
                ps.setInt(i + 1, Integer.parseInt(v));
            } else {
                ps.setString(i + 1, v);
            }
        }
        return NmsUtil.relapi.executeQuery(ps);
    }
}
