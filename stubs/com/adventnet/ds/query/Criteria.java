// Stand-in for the host's query API: a condition on a column (comparator codes as in QueryConstants), combined with and/or; turned into SQL with bound values or tested on a row in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Criteria implements Serializable {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.operator = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    /** The table named by the first column of this criteria. */
    public String getTableName() {
        return column != null ? column.getTableAlias() : left.getTableName();
    }

    public String toSql(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSql(params) + " " + operator + " " + right.toSql(params) + ")";
        }
        String col = column.toSql(params);
        if (value instanceof Column) {
            String other = ((Column) value).toSql(params);
            String sub = value instanceof DerivedColumn ? "(" + other + ")" : other;
            return col + " " + sqlOperator() + " " + sub;
        }
        if (comparator == 8 || comparator == 9) {
            List<Object> values = values(value);
            if (values.isEmpty()) {
                return comparator == 8 ? "1 = 0" : "1 = 1";
            }
            StringBuilder sb = new StringBuilder(caseSensitive ? col : "LOWER(CAST(" + col + " AS TEXT))").append(comparator == 8 ? " IN (" : " NOT IN (");
            for (int i = 0; i < values.size(); i++) {
                sb.append(i > 0 ? ", ?" : "?");
                params.add(caseSensitive ? bindable(values.get(i)) : String.valueOf(values.get(i)).toLowerCase());
            }
            return sb.append(')').toString();
        }
        if (comparator == 14) {
            List<Object> values = values(value);
            params.add(bindable(values.get(0)));
            params.add(bindable(values.get(1)));
            return col + " BETWEEN ? AND ?";
        }
        if (value == null && (comparator == 0 || comparator == 1)) {
            return col + (comparator == 0 ? " IS NULL" : " IS NOT NULL");
        }
        Object v = comparator == 11 ? "%" + value.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") : value;
        if (caseSensitive || v == null) {
            params.add(bindable(v));
            return col + " " + sqlOperator() + " ?";
        }
        params.add(v.toString().toLowerCase());
        return "LOWER(CAST(" + col + " AS TEXT)) " + sqlOperator() + " ?";
    }

    private String sqlOperator() {
        switch (comparator) {
            case 0:
                return "=";
            case 1:
                return "<>";
            case 4:
                return ">=";
            case 5:
                return ">";
            case 6:
                return "<=";
            case 7:
                return "<";
            case 8:
                return "IN";
            case 9:
                return "NOT IN";
            case 11:
                return "LIKE";
            default:
                throw new IllegalArgumentException("unsupported comparator " + comparator);
        }
    }

    /** Tests the criteria on a row in memory (columns looked up by name). */
    public boolean matches(Row row) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        switch (comparator) {
            case 8:
            case 9:
                boolean found = false;
                for (Object v : values(value)) {
                    found |= same(actual, v);
                }
                return found == (comparator == 8);
            case 14:
                List<Object> range = values(value);
                return actual != null && compare(actual, range.get(0)) >= 0 && compare(actual, range.get(1)) <= 0;
            case 0:
                return same(actual, value);
            case 1:
                return !same(actual, value);
            case 11:
                return actual != null && (caseSensitive ? actual.toString().endsWith(value.toString())
                    : actual.toString().toLowerCase().endsWith(value.toString().toLowerCase()));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = compare(actual, value);
                return comparator == 4 ? c >= 0 : comparator == 5 ? c > 0 : comparator == 6 ? c <= 0 : c < 0;
        }
    }

    private boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return caseSensitive ? compare(a, b) == 0 : a.toString().equalsIgnoreCase(b.toString());
    }

    /** Compares two column values: numbers and times by value, anything else by text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** A value as it is bound to a statement parameter. */
    public static Object bindable(Object v) {
        if (v instanceof Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return toSql(params) + " " + params;
    }
}
