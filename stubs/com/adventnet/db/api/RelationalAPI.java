// Stand-in for the host's relational API: pooled JDBC connections (the thread's transaction when one is open) and SELECT queries run as DataSets.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.management.transaction.ConnectionPool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private final ArrayDeque<Connection> idle = new ArrayDeque<>();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** A connection the caller closes: closing returns it to the pool (or leaves the thread's transaction open). */
    public Connection getConnection() throws SQLException {
        Connection bound = ConnectionPool.bound();
        Connection raw = bound != null ? bound : take();
        AtomicBoolean closed = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) -> {
            if (m.getName().equals("close")) {
                if (!closed.getAndSet(true) && bound == null) {
                    give(raw);
                }
                return null;
            }
            if (m.getName().equals("isClosed")) {
                return closed.get() || raw.isClosed();
            }
            try {
                return m.invoke(raw, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private Connection take() throws SQLException {
        synchronized (idle) {
            while (!idle.isEmpty()) {
                Connection c = idle.pop();
                if (!c.isClosed()) {
                    return c;
                }
            }
        }
        return ConnectionPool.open();
    }

    private void give(Connection c) {
        try {
            if (c.isClosed()) {
                return;
            }
            if (!c.getAutoCommit()) {
                c.rollback();
                c.setAutoCommit(true);
            }
            synchronized (idle) {
                if (idle.size() < 8) {
                    idle.push(c);
                    return;
                }
            }
            c.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getSelectSQL(SelectQuery query) {
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(params);
        return params.isEmpty() ? sql : sql + " " + params;
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement ps = connection.prepareStatement(query.toSql(params));
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return new DataSet(ps.executeQuery(), ps);
    }
}
