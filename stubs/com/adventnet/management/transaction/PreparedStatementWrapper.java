// Stand-in for the host's pooled statement handle: prepares a registered SQL text on the current connection.
package com.adventnet.management.transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementWrapper {
    private final String sql;
    private PreparedStatement ps;

    PreparedStatementWrapper(String sql) {
        this.sql = sql;
    }

    public PreparedStatement getPreparedStatement() {
        if (ps == null) {
            try {
                ps = ConnectionPool.getInstance().getPreparedStatement(sql);
            } catch (SQLException e) {
                throw new IllegalStateException("cannot prepare " + sql, e);
            }
        }
        return ps;
    }

    void close() {
        try {
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ps = null;
    }
}
