// Stand-in for the host's raw-SQL access object (the type of NmsUtil.relapi): statements on the pool's current connection.
package com.adventnet.nms.db;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NmsRelationalAPI {
    private final ConnectionPool pool = ConnectionPool.getInstance();

    public ConnectionPool getConnectionPool() {
        return pool;
    }

    public Connection getConnection() throws SQLException {
        return pool.getConnection();
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return pool.getPreparedStatement(sql);
    }

    public int getPreparedStatementID(String sql) {
        return pool.getPreparedStatementID(sql);
    }

    public PreparedStatementWrapper fetchPreparedStatement(int id) {
        return pool.fetchPreparedStatement(id);
    }

    public void returnPreparedStatement(PreparedStatementWrapper wrapper) {
        pool.returnPreparedStatement(wrapper);
    }

    public ResultSet executeQuery(PreparedStatement ps) throws SQLException {
        return ps.executeQuery();
    }

    public int executeUpdate(PreparedStatement ps) throws SQLException {
        return ps.executeUpdate();
    }

    public boolean execute(String sql) throws SQLException {
        try (Statement st = getConnection().createStatement()) {
            return st.execute(sql);
        }
    }

    public ResultSet query(String sql) throws SQLException {
        return getConnection().createStatement().executeQuery(sql);
    }
}
