package com.me.opmanager.itomee.cc.configpush;

/**
 * A DB table target whose existing rows can be updated by config-push.
 *
 * Rows are identified by {@link #keyColumn}, plus {@link #filterColumn}
 * when one is configured.
 */
public final class DbConfigEntry {

    private final String name;
    private final String tableName;
    private final String keyColumn;
    private final String valueColumn;
    private final String filterColumn;

    public DbConfigEntry(String name, String tableName, String keyColumn,
            String valueColumn, String filterColumn) {
        this.name = name;
        this.tableName = tableName;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        this.filterColumn = filterColumn;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public String getValueColumn() {
        return valueColumn;
    }

    public String getFilterColumn() {
        return filterColumn;
    }

    public boolean hasFilterColumn() {
        // An empty string counts as no filter, although the registry already turns blank values
        // into null.
        return filterColumn != null && !filterColumn.isEmpty();
    }
}
