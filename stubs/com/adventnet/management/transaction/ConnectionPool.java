// Stand-in for the host's connection pool: JDBC connections to the instance's PostgreSQL database (a shared one, thread-bound ones) and registered statements.
package com.adventnet.management.transaction;

import com.adventnet.nms.util.InstanceSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionPool {
    private static final ConnectionPool INSTANCE = new ConnectionPool();
    private static final ThreadLocal<Connection> BOUND = new ThreadLocal<>();
    private static final ThreadLocal<Connection> LOCKED = new ThreadLocal<>();
    private final List<String> statements = new ArrayList<>();
    private Connection shared;

    public static ConnectionPool getInstance() {
        return INSTANCE;
    }

    /** A new connection to the instance's database. */
    public static Connection open() throws SQLException {
        return DriverManager.getConnection(InstanceSettings.get("db.url", "jdbc:postgresql://127.0.0.1:5432/postgres?stringtype=unspecified"),
            InstanceSettings.get("db.user", "postgres"), InstanceSettings.get("db.password", ""));
    }

    /** The connection bound to this thread (open transaction or locked connection), or null. */
    public static Connection bound() {
        return BOUND.get();
    }

    public static void bind(Connection c) {
        if (c == null) {
            BOUND.remove();
        } else {
            BOUND.set(c);
        }
    }

    /** The thread's bound connection, else the shared one; callers do not close it. */
    public Connection getConnection() throws SQLException {
        Connection c = BOUND.get();
        if (c != null) {
            return c;
        }
        synchronized (this) {
            if (shared == null || shared.isClosed()) {
                shared = open();
            }
            return shared;
        }
    }

    public Connection getRestAPIConnection() throws SQLException {
        return getConnection();
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return getConnection().prepareStatement(sql);
    }

    public synchronized int getPreparedStatementID(String sql) {
        statements.add(sql);
        return statements.size() - 1;
    }

    public synchronized PreparedStatementWrapper fetchPreparedStatement(int id) {
        return new PreparedStatementWrapper(statements.get(id));
    }

    public void returnPreparedStatement(PreparedStatementWrapper wrapper) {
        if (wrapper != null) {
            wrapper.close();
        }
    }

    public ResultSet executeQueryStmt(String sql) throws SQLException {
        return getConnection().createStatement().executeQuery(sql);
    }

    /** Binds a connection of its own to the current thread until returnBEConnection. */
    public boolean lockBEConnectionForCurrentThread() {
        if (BOUND.get() != null) {
            return true;
        }
        try {
            Connection c = open();
            BOUND.set(c);
            LOCKED.set(c);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void returnBEConnection() {
        Connection c = LOCKED.get();
        if (c == null) {
            return;
        }
        LOCKED.remove();
        if (BOUND.get() == c) {
            BOUND.remove();
        }
        try {
            c.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
