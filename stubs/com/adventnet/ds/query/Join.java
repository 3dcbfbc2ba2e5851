// Stand-in for the host's query API: a join of two tables on column pairs (INNER_JOIN 2, LEFT_JOIN 1).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final String table1;
    final String table2;
    final String[] columns1;
    final String[] columns2;
    final int type;

    public Join(String table1, String table2, String[] columns1, String[] columns2, int type) {
        this.table1 = table1;
        this.table2 = table2;
        this.columns1 = columns1;
        this.columns2 = columns2;
        this.type = type;
    }

    /** The columns that link the other table to the given one, as pairs {this side, other side}, or null if the join does not link them. */
    public String[][] link(String from, String to) {
        if (table1.equalsIgnoreCase(from) && table2.equalsIgnoreCase(to)) {
            return new String[][] {columns1, columns2};
        }
        if (table2.equalsIgnoreCase(from) && table1.equalsIgnoreCase(to)) {
            return new String[][] {columns2, columns1};
        }
        return null;
    }

    /** The SQL of this join when the table named by joined is already in the FROM clause. */
    String toSql(String joined) {
        boolean reverse = table2.equalsIgnoreCase(joined);
        String other = reverse ? table1 : table2;
        StringBuilder sb = new StringBuilder(type == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(other).append(" ON ");
        for (int i = 0; i < columns1.length; i++) {
            sb.append(i > 0 ? " AND " : "").append(table1).append('.').append(columns1[i]).append(" = ").append(table2).append('.').append(columns2[i]);
        }
        return sb.toString();
    }
}
