/*
 * Keeps per-probe string properties in the EEAdditionalProps table and mirrors them in a static
 * concurrent map, keyed by probe name and property name joined with a comma. Class initialization
 * fills the map from the table. Updates and deletes change both the table and the map, while reads
 * consult only the map. Callers pass integer ids, which are turned into the stored property names
 * before any key is built.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles EE specific properties that are kept separately for each probe.
 */
public class EEPropsHandler {

    /**
     * The key format is probeName + "," + property name; for example, probe P1 with TIME_DIFF
     * gives "P1,timeDiff". The value is the PROPVAL text.
     */
    private static ConcurrentHashMap<String, String> eePropsMaps = new ConcurrentHashMap<String, String>();

    private static final String TABLE_NAME = "EEAdditionalProps";
    private static final String PROBE_NAME_COL = "PROBENAME";
    private static final String PROP_NAME_COL = "PROPNAME";
    private static final String PROP_VAL_COL = "PROPVAL";

    public static final String CENTRAL = "Central";

    /**
     * These are the ids the public methods accept; getPropKeyName maps each one to the name stored
     * in PROPNAME.
     */
    public static final int PROBE_KEY = 1;
    public static final int TIME_DIFF = 2;
    public static final int CENTRAL_DB_NAME = 3;
    public static final int CENTRAL_BASE_BUILD = 4;

    static {
        // Runs once when the class is first initialized; loadEEProps catches its own exceptions,
        // so a failed read leaves the map empty instead of failing class initialization.
        loadEEProps();
    }

    private static void loadEEProps() {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(TABLE_NAME));
            sq.addSelectColumn(new Column(TABLE_NAME, "*"));
            com.adventnet.persistence.DataObject dObj = DataAccess.get(sq);

            // Rows are put into the map without clearing it first, so entries already present stay
            // unless a row overwrites the same key.
            if (dObj != null && !dObj.isEmpty()) {
                Iterator itr = dObj.getRows(TABLE_NAME);

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    eePropsMaps.put(
                            (String) row.get(PROBE_NAME_COL) + "," + (String) row.get(PROP_NAME_COL),
                            (String) row.get(PROP_VAL_COL));
                }
            }

            OpManagerLogger.DISTOUT.log("Loaded ::  eeProps = " + eePropsMaps, 4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the stored name for ids 1 to 4 and the empty string for any other id; it never
     * returns null.
     */
    private static String getPropKeyName(int propKeyId) {
        String propKey = "";
        switch (propKeyId) {
            case PROBE_KEY:
                propKey = "probeKey";
                break;

            case TIME_DIFF:
                propKey = "timeDiff";
                break;

            case CENTRAL_DB_NAME:
                propKey = "centralDBName";
                break;

            case CENTRAL_BASE_BUILD:
                propKey = "centralBaseBuildNo";
                break;
            default:
                propKey = "";
                break;
        }
        return propKey;
    }

    public static void updateProperty(String probeName, int propKeyId, String propVal) {
        String propKey = getPropKeyName(propKeyId);

        try {
            if (propVal == null || propKey == null) {
                return;
            }

            if (probeName == null || "".equals(probeName)) {
                return;
            }

            // The cache is written before the table; the table row is what brings the value back
            // after a restart, since loadEEProps rebuilds the map from it.
            eePropsMaps.put(probeName + "," + propKey, propVal);
            SelectQuery sq = new SelectQueryImpl(new Table(TABLE_NAME));
            sq.addSelectColumn(new Column(TABLE_NAME, "*"));
            sq.setCriteria(
                    new Criteria(new Column(TABLE_NAME, PROBE_NAME_COL), probeName, QueryConstants.EQUAL)
                    .and(
                    new Criteria(new Column(TABLE_NAME, PROP_NAME_COL), propKey, QueryConstants.EQUAL)
                    ));

            com.adventnet.persistence.DataObject dObj = DataAccess.get(sq);

            // A match on probe and property name means a row exists; it is rewritten only when the
            // stored value differs, so repeating the same value causes no write.
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow(TABLE_NAME);

                if (!propVal.equals((String) row.get(PROP_VAL_COL))) {
                    row.set(PROP_VAL_COL, propVal);
                    dObj.updateRow(row);
                    DataAccess.update(dObj);
                }
            } else {
                // No row exists yet, so a new one is inserted with all three columns.
                dObj = new WritableDataObject();
                Row row = new Row(TABLE_NAME);
                row.set(PROBE_NAME_COL, probeName);
                row.set(PROP_NAME_COL, propKey);
                row.set(PROP_VAL_COL, propVal);
                dObj.addRow(row);
                DataAccess.add(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteProperty(String probeName, int propKeyId) {
        String propKey = getPropKeyName(propKeyId);
        try {
            if (propKey == null) {
                return;
            }

            if (probeName == null || "".equals(probeName)) {
                return;
            }

            Criteria crit = new Criteria(new Column(TABLE_NAME, PROBE_NAME_COL), probeName, QueryConstants.EQUAL)
                    .and(
                            new Criteria(new Column(TABLE_NAME, PROP_NAME_COL), propKey, QueryConstants.EQUAL)
                    );
            // The map entry is removed only after the table delete returns, so an exception from
            // the delete leaves the entry in both places.
            DataAccess.delete(crit);
            eePropsMaps.remove(probeName + "," + propKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void deleteProperty(String probeName) {
        try {
            Criteria crit = new Criteria(new Column(TABLE_NAME, PROBE_NAME_COL), probeName, QueryConstants.EQUAL);
            DataAccess.delete(crit);
            // Drops this probe's cache keys, then reloads from the table so that any other
            // probe whose key shares the prefix is put back.
            for (String key : eePropsMaps.keySet()) {
                // Removing keys while iterating is allowed here, because ConcurrentHashMap
                // iterators are weakly consistent and do not throw
                // ConcurrentModificationException.
                if (key.startsWith(probeName + ",")) {
                    eePropsMaps.remove(key);
                }
            }
            loadEEProps();
        } catch (Exception e) {

        }
    }

    public static String getProperty(String probeName, int propKeyId) {
        String propKey = getPropKeyName(propKeyId);

        if (propKey == null) {
            return "";
        }

        if (probeName == null || "".equals(probeName)) {
            return "";
        }

        // Only the map is consulted; a key missing from it gives the empty string, so this method
        // never returns null.
        if (eePropsMaps.get(probeName + "," + propKey) == null) {
            return "";
        }

        return eePropsMaps.get(probeName + "," + propKey);
    }

    public static ConcurrentHashMap<String, String> getEEProps() {
        // Returns the live map itself, so any change a caller makes through it alters what
        // getProperty returns.
        return eePropsMaps;
    }
}
