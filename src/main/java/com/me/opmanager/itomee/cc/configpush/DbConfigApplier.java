package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies key-value pairs to a DB config table defined in
 * ConfigSyncRegistry.xml.  Uses the Mickey persistence
 * framework (DataAccess / UpdateQuery).
 *
 * UPDATE-ONLY BEHAVIOUR
 * ---------------------
 * A key-value that does not already exist MUST NOT be inserted.  If ANY
 * supplied key is missing from the target table we fail loudly and
 * apply NOTHING.
 *
 * If a supplied value DIFFERS from what is already in the DB for that
 * key, an UPDATE is fired; if the value is identical, the write is
 * skipped.
 *
 * Every read and write honours the target table's filter column when
 * the registry configures one and the caller supplies a filter value.
 *
 * Keys and values are bound as parameters (Criteria/Column-based via
 * Mickey, PreparedStatement in the raw variant).
 */
public final class DbConfigApplier {

    private DbConfigApplier() {
        // utility
    }

    /**
     * @param tableName  registry table entry name
     * @param keyValues  map of key -> value to write
     * @param filterValue value for the registry-configured filter column
     *                   (null for tables without a filter column)
     * @throws Exception if any key is missing from the table (update-only), or on DB failure
     */
    public static void apply(String tableName, Map<String, String> keyValues, String filterValue) throws Exception {
        DbConfigEntry entry = ConfigSyncRegistry.getInstance().getDbEntry(tableName);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown config table in registry : " + tableName);
        }

        // Honour the filter column ONLY when the registry configures one AND
        // the caller supplied a non-null value.
        boolean useFilter = entry.hasFilterColumn()
                && filterValue != null;

        // Validate all keys exist + classify: values identical -> skip;
        // values differ -> plan UPDATE.  Reject ALL if any key is absent.
        List<String> missing = new ArrayList<>();
        Map<String, String> toUpdate = new LinkedHashMap<>();
        int skipped = 0;
        for (Map.Entry<String, String> kv : keyValues.entrySet()) {
            // One SELECT is run per key before any write. Between this check and the UPDATE
            // nothing is locked, so a row can disappear in between.
            String current = readCurrentValueMickey(entry, kv.getKey(), filterValue, useFilter);
            // Null means no row exists. A stored SQL NULL comes back as an empty string, so that
            // key counts as present.
            if (current == null) {
                missing.add(kv.getKey());
                continue;
            }
            if (isIdentical(current, kv.getValue())) {
                skipped++;
                OpManagerLogger.DISTOUT.log("DbConfigApplier :: key [" + kv.getKey()
                        + "] in " + entry.getTableName()
                        + " already holds the same value - skipping.", 4);
                continue;
            }
            toUpdate.put(kv.getKey(), kv.getValue());
        }
        if (!missing.isEmpty()) {
            // The exception is thrown before any UPDATE runs, so a missing key leaves the table
            // untouched.
            throw new Exception("Key(s) " + missing + " not available in table ["
                    + entry.getTableName()
                    + "] and insert operation is restricted (update-only target) - no changes applied.");
        }

        // Apply: plain UPDATE per key (Mickey, parameter-bound).
        for (Map.Entry<String, String> kv : toUpdate.entrySet()) {
            // Each UPDATE commits on its own. If a later key fails, the keys already updated stay
            // changed; there is no rollback here.
            updateMickey(entry, kv.getKey(), kv.getValue(), filterValue);
        }
        OpManagerLogger.DISTOUT.log("DbConfigApplier :: table " + entry.getTableName()
                + " - updated " + toUpdate.size() + " key(s), skipped " + skipped
                + " already-identical of " + keyValues.size() + " requested.", 4);
    }

    private static void updateMickey(DbConfigEntry entry, String key,
            String value, String filterValue) throws Exception {
        String table = entry.getTableName();
        boolean useFilter = entry.hasFilterColumn()
                && filterValue != null;
        // Key and filter matching ignore case, so a key written as "Foo" also matches a stored
        // "foo".
        boolean caseSensitive = false;
        UpdateQueryImpl uq = new UpdateQueryImpl(table);
        uq.setUpdateColumn(entry.getValueColumn(), value);
        Criteria c = new Criteria(
                new Column(table, entry.getKeyColumn()),
                key, QueryConstants.EQUAL, caseSensitive);
        if (useFilter) {
            c = c.and(new Criteria(
                    new Column(table, entry.getFilterColumn()),
                    filterValue, QueryConstants.EQUAL, caseSensitive));
        }
        uq.setCriteria(c);
        int updated = DataAccess.update(uq);
        // A zero count means the row vanished after it was checked. Updates already made for
        // earlier keys are kept.
        if (updated <= 0) {
            throw new Exception("Key [" + key + "] in table [" + table
                    + "] could not be updated (row no longer present) and insert operation is restricted.");
        }
        OpManagerLogger.DISTOUT.log("DbConfigApplier :: updated key [" + key
                + "] in " + table, 4);
    }

    /**
     * Reads the current value for {@code key} in {@link DbConfigEntry}'s
     * table, honouring the registry-configured filter column when
     * {@code useFilter} is true.  Returns null if the key is not
     * present (the caller's signal for "missing").
     */
    private static String readCurrentValueMickey(DbConfigEntry entry, String key,
            String filterValue, boolean useFilter) throws Exception {
        String table = entry.getTableName();
        SelectQuery sq = new SelectQueryImpl(new Table(table));
        // Every column is selected, but only the value column of the first matching row is used.
        sq.addSelectColumn(new Column(table, "*"));

        boolean caseSensitive = false;
        Criteria c = new Criteria(
                new Column(table, entry.getKeyColumn()),
                key, QueryConstants.EQUAL, caseSensitive);
        if (useFilter) {
            c = c.and(new Criteria(
                    new Column(table, entry.getFilterColumn()),
                    filterValue, QueryConstants.EQUAL, caseSensitive));
        }
        sq.setCriteria(c);

        DataObject dObj = DataAccess.get(sq);
        if (dObj == null || dObj.isEmpty() || !dObj.containsTable(table)) {
            return null;
        }
        Object v = dObj.getFirstValue(table, entry.getValueColumn());
        // A null value is turned into an empty string so that it cannot be read as a missing key.
        return v == null ? "" : String.valueOf(v);
    }

    /**
     * True when the stored (current) value already equals the desired
     * (new) value, i.e. applying again would be a no-op.  Null-safe.
     */
    private static boolean isIdentical(String current, String desired) {
        // Comparison is exact and case-sensitive, unlike the key match, so a stored "Abc" against
        // a requested "abc" still triggers an update.
        return current != null && current.equals(desired);
    }

    /**
     * Same UPDATE-only + value-equality-aware semantics as
     * {@link #apply}, but runs parameter-bound {@link PreparedStatement}
     * calls on a single Connection from {@link RelationalAPI}. Filter
     * handling and identical-value skip mirror {@link #apply}.
     */
    public static void applyRaw(String tableName, Map<String, String> keyValues,
            String filterValue) throws Exception {
        DbConfigEntry entry = ConfigSyncRegistry.getInstance().getDbEntry(tableName);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown config table in registry : " + tableName);
        }

        // Honour the filter column ONLY when the registry configures one AND
        // the caller supplied a non-null value.  Same per-row identity
        // semantics as the Mickey path.
        boolean useFilter = entry.hasFilterColumn()
                && filterValue != null;

        String table       = entry.getTableName();
        String keyCol      = entry.getKeyColumn();
        String valCol      = entry.getValueColumn();
        String filterCol   = entry.getFilterColumn();
        // The table and column names are joined into the SQL text straight from the registry; only
        // the key, filter and value are bound as parameters.
        String selectSql   = "SELECT " + valCol + " FROM " + table
                + " WHERE " + keyCol + " = ?"
                + (useFilter ? " AND " + filterCol + " = ?" : "");
        String updateSql   = "UPDATE " + table + " SET " + valCol + " = ? WHERE "
                + keyCol + " = ?"
                + (useFilter ? " AND " + filterCol + " = ?" : "");

        int updatedCount = 0;
        int skipped = 0;
        // Only the SELECTs and UPDATEs share this connection; whether they form one transaction
        // depends on the connection's auto-commit setting.
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // Pass 1: verify every key is present; classify existing keys
            // into "same value -> skip" vs "different -> plan UPDATE".
            // One missing key rejects the whole batch before any UPDATE.
            List<String> missing = new ArrayList<>();
            Map<String, String> toUpdate = new LinkedHashMap<>();
            for (Map.Entry<String, String> kv : keyValues.entrySet()) {
                String current = readCurrentValueRaw(con, selectSql, kv.getKey(), filterValue, useFilter);
                if (current == null) {
                    missing.add(kv.getKey());
                    continue;
                }
                if (isIdentical(current, kv.getValue())) {
                    skipped++;
                    OpManagerLogger.DISTOUT.log("DbConfigApplier :: (raw) key [" + kv.getKey()
                            + "] in " + table
                            + " already holds the same value - skipping.", 4);
                    continue;
                }
                toUpdate.put(kv.getKey(), kv.getValue());
            }
            if (!missing.isEmpty()) {
                throw new Exception("Key(s) " + missing + " not available in table ["
                        + table
                        + "] and insert operation is restricted (update-only target) - no changes applied.");
            }

            // Pass 2: fire UPDATE for keys whose value actually changed.
            for (Map.Entry<String, String> kv : toUpdate.entrySet()) {
                try (PreparedStatement ups = con.prepareStatement(updateSql)) {
                    // The parameter order matches updateSql: value first, then key, then filter.
                    ups.setString(1, kv.getValue());
                    ups.setString(2, kv.getKey());
                    if (useFilter) {
                        ups.setString(3, filterValue);
                    }
                    int updated = ups.executeUpdate();
                    if (updated == 0) {
                        // Row vanished between present-check and update:
                        // fail loudly rather than silently skip.
                        throw new Exception("Key [" + kv.getKey() + "] in table [" + table
                                + "] could not be updated (row no longer present) and insert operation is restricted.");
                    }
                    updatedCount++;
                }
            }
        }
        OpManagerLogger.DISTOUT.log("DbConfigApplier :: (raw) table " + table
                + " - updated " + updatedCount + " key(s), skipped " + skipped
                + " already-identical of " + keyValues.size() + " requested.", 4);
    }

    /** Reads current value for a key on the given connection.
     *  Returns null if the key is not present (the caller's signal
     *  for "missing"). */
    private static String readCurrentValueRaw(Connection con, String selectSql,
            String key, String filterValue, boolean useFilter) throws Exception {
        try (PreparedStatement sel = con.prepareStatement(selectSql)) {
            sel.setString(1, key);
            if (useFilter) {
                sel.setString(2, filterValue);
            }
            try (ResultSet rs = sel.executeQuery()) {
                // Only the first matching row is used; any duplicate key rows are ignored.
                if (rs.next()) {
                    String v = rs.getString(1);
                    return v == null ? "" : v;
                }
                return null;
            }
        }
    }
}
