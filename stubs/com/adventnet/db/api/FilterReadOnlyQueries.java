// Stand-in for the host's SQL filter: tells whether a statement only reads (one SELECT or WITH statement).
package com.adventnet.db.api;

public final class FilterReadOnlyQueries {
    private FilterReadOnlyQueries() {
    }

    public static boolean isReadOnly(String sql) {
        String s = sql.trim().toLowerCase();
        return (s.startsWith("select") || s.startsWith("with")) && !s.contains(";")
            && !s.matches("(?s).*\\b(insert|update|delete|drop|alter|create|truncate|grant|revoke|copy)\\b.*");
    }
}
