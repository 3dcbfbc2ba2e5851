package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the fresh-probe baseline config set and pushes it to one specific
 * probe. It collects every push row whose {@code PUSH_SCOPE} is ALL_PROBES or
 * CENTRAL_AND_ALL_PROBES, merges them into a single per-target configuration
 * set, and dispatches it to the named probe.
 */
public final class ConfigPushBaselineBuilder {

    private ConfigPushBaselineBuilder() {
    }

    /** Staging record for one (pushType, targetName) group. */
    private static final class MergedTarget {
        final String pushType;       // FILE or DB
        final String targetName;
        final LinkedHashMap<String, String> keyValues = new LinkedHashMap<>();   // preserves insert order
        boolean restartRequired;

        MergedTarget(String pushType, String targetName) {
            this.pushType = pushType;
            this.targetName = targetName;
        }
    }

    /**
     * Builds the all-probes baseline and pushes it to the given probe. Any
     * failure is logged and swallowed.
     *
     * @param probeName the probe's name
     */
    public static void buildAndPush(final String probeName) {
        try {
            if (probeName == null || probeName.trim().isEmpty()) {
                OpManagerLogger.DISTERR.fail("ConfigPushBaselineBuilder :: buildAndPush called with empty probe name.", new Exception("empty probe name"));
                return;
            }

            final Map<String, MergedTarget> merged = collectAllProbesBaseline();
            if (merged.isEmpty()) {
                OpManagerLogger.DISTOUT.log("ConfigPushBaselineBuilder :: no all-probes baseline config to send to probe [" + probeName + "].", 4);
                return;
            }

            final ConfigPushRequest req = new ConfigPushRequest();
            req.setUsername("System");
            // The single probe is added to getProbeNames just below; allProbes false keeps the
            // push from spreading to other probes.
            req.setAllProbes(false);          // targeted at a single probe
            req.setApplyToCentral(false);     // baseline is a probe-side push
            req.getProbeNames().add(probeName);
            // Restart is deferred; the scope marks this as a fresh-probe baseline push.
            req.setDeferRestart(true);
            req.setScopeOverride("FRESH_PROBE_BASELINE");

            boolean anyRestart = false;
            for (final MergedTarget mt : merged.values()) {
                if (mt.restartRequired) {
                    anyRestart = true;
                }
                final ConfigPushRequest.Target target =
                    new ConfigPushRequest.Target(mt.targetName, new LinkedHashMap<String, String>(mt.keyValues));
                // Any type other than exactly "FILE", including the "null" string from a null
                // column, is sent as a DB config.
                if ("FILE".equals(mt.pushType)) {
                    req.getFileConfigs().add(target);
                } else {
                    req.getDbConfigs().add(target);
                }
            }
            req.setRestartRequired(anyRestart);

            OpManagerLogger.DISTOUT.log("ConfigPushBaselineBuilder :: dispatching baseline to fresh probe [" + probeName + "] files="
                + req.getFileConfigs().size() + " dbTables=" + req.getDbConfigs().size() + " restartRequired=" + anyRestart + " (deferred).", 1);

            ConfigPushHandler.getInstance().processPush(req);
        }
        catch (final Exception e) {
            OpManagerLogger.DISTERR.fail("ConfigPushBaselineBuilder :: buildAndPush failed for probe [" + probeName + "]", e);
        }
    }

    /**
     * Collects every ConfigPush row with PUSH_SCOPE in (ALL_PROBES,
     * CENTRAL_AND_ALL_PROBES), oldest first, and merges them per
     * (pushType, targetName). Later rows override earlier keys.
     */
    private static Map<String, MergedTarget> collectAllProbesBaseline() throws Exception {
        final Map<String, MergedTarget> merged = new LinkedHashMap<>();

        final SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfigPush"));
        sq.addSelectColumn(Column.getColumn("ConfigPush", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ConfigPush", "PUSH_SCOPE"),
            new Object[] { "ALL_PROBES", "CENTRAL_AND_ALL_PROBES" }, QueryConstants.IN));
        // Ascending order matters: later pushes overwrite earlier values for the same key in
        // mergeJsonInto.
        sq.addSortColumn(new SortColumn(Column.getColumn("ConfigPush", "CREATED_TIME"), true));

        final DataObject dObj = DataAccess.get(sq);
        if (dObj == null || dObj.isEmpty()) {
            return merged;
        }
        final Iterator<Row> rows = dObj.getRows("ConfigPush");
        while (rows.hasNext()) {
            final Row row = rows.next();
            // String.valueOf turns a null column into "null", which then becomes part of the group
            // key.
            final String pushType = String.valueOf(row.get("PUSH_TYPE"));
            final String targetName = String.valueOf(row.get("TARGET_NAME"));
            final String configJson = (String) row.get("CONFIGURATION_DATA");
            // Only a stored Boolean TRUE counts; null or other types mean no restart.
            final boolean restartRequired = Boolean.TRUE.equals(row.get("RESTART_REQUIRED"));

            // Example: FILE pushes to the same target at two times merge into one group, newest
            // value winning per key; a DB push with that name stays separate.
            final String key = pushType + "::" + targetName;
            MergedTarget mt = merged.get(key);
            if (mt == null) {
                mt = new MergedTarget(pushType, targetName);
                merged.put(key, mt);
            }
            if (restartRequired) {
                // Restart is sticky: one restarting push in the group marks the merged target as
                // restarting.
                mt.restartRequired = true;
            }
            mergeJsonInto(mt.keyValues, configJson);
        }
        return merged;
    }

    /**
     * Parses a flat {key -&gt; value} JSON object into the target map,
     * later calls overriding earlier keys. Values are stored as their string form.
     */
    private static void mergeJsonInto(final LinkedHashMap<String, String> target, final String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            final JSONObject o = new JSONObject(json);
            for (final String k : o.keySet()) {
                final Object v = o.get(k);
                // Nested objects and arrays are stored as their JSON text, not flattened.
                target.put(k, (v == null) ? "" : String.valueOf(v));
            }
        }
        catch (final Exception e) {
            // A malformed row is skipped after logging, while the other rows still merge.
            OpManagerLogger.DISTERR.fail("ConfigPushBaselineBuilder :: failed to parse configuration JSON: " + json, e);
        }
    }
}
