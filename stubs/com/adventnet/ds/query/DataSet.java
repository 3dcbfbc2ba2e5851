// Stand-in for the host's query API: the rows of an executed SELECT (columns by name, case-insensitive, or by 1-based index).
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
    private final ResultSet rs;
    private final Statement statement;

    public DataSet(ResultSet rs, Statement statement) {
        this.rs = rs;
        this.statement = statement;
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    public Object getValue(String column) throws SQLException {
        return rs.getObject(column);
    }

    public Object getValue(int index) throws SQLException {
        return rs.getObject(index);
    }

    public int getInt(String column) throws SQLException {
        return rs.getInt(column);
    }

    public int getInt(int index) throws SQLException {
        return rs.getInt(index);
    }

    public long getLong(String column) throws SQLException {
        return rs.getLong(column);
    }

    public long getLong(int index) throws SQLException {
        return rs.getLong(index);
    }

    public String getString(int index) throws SQLException {
        return rs.getString(index);
    }

    public String getAsString(String column) throws SQLException {
        return rs.getString(column);
    }

    public Long getAsLong(String column) throws SQLException {
        long v = rs.getLong(column);
        return rs.wasNull() ? null : v;
    }

    public void close() throws SQLException {
        try {
            rs.close();
        } finally {
            statement.close();
        }
    }
}
