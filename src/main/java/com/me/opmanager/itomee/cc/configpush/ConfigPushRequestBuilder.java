/*
 * Turns servlet request parameters into a validated ConfigPushRequest, or throws instead of
 * returning a partial one. Boolean flags come from plain parameters and probe names from a
 * comma-separated list. File and DB targets come from JSON array parameters, and each target name
 * must be known to ConfigSyncRegistry. File targets also pass validateFileKeyValues. A request
 * that ends up with neither kind of target is rejected.
 */
package com.me.opmanager.itomee.cc.configpush;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ConfigPushRequestBuilder (PLAIN UTILITY)
 *
 * Builds a ConfigPushRequest POJO from the servlet request.
 */
public final class ConfigPushRequestBuilder {

    private ConfigPushRequestBuilder() {
    }

    /**
     * A null username becomes "System". Boolean.parseBoolean returns false for a missing
     * parameter, so an absent flag means false. Neither deferRestart nor scopeOverride is set
     * here.
     */
    public static ConfigPushRequest build(HttpServletRequest request, String username) throws Exception {
        ConfigPushRequest req = new ConfigPushRequest();
        req.setUsername(username == null ? "System" : username);
        req.setAllProbes(Boolean.parseBoolean(request.getParameter("allProbes")));
        req.setApplyToCentral(Boolean.parseBoolean(request.getParameter("applyToCentral")));
        req.setRestartRequired(Boolean.parseBoolean(request.getParameter("restartRequired")));

        if (!req.isAllProbes()) {
            String probes = request.getParameter("probes");
            if (probes != null && !probes.trim().isEmpty()) {
                // Each entry is trimmed and blank ones are dropped, so " p1, ,p2 " yields [p1,
                // p2]. Duplicate names are kept.
                for (String p : probes.split(",")) {
                    if (!p.trim().isEmpty()) {
                        req.getProbeNames().add(p.trim());
                    }
                }
            }
        }

        ConfigSyncRegistry registry = ConfigSyncRegistry.getInstance();

        String fileConfigs = request.getParameter("fileConfigs");
        if (fileConfigs != null && !fileConfigs.trim().isEmpty()) {
            // Each element needs a string fileName and an object keyValues. getString and
            // getJSONObject throw JSONException when either is missing, which aborts the whole
            // build.
            JSONArray arr = new JSONArray(fileConfigs);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // only files known to the registry are accepted
                String fileName = o.getString("fileName");
                // One unknown file rejects the whole request, even when earlier targets were
                // already added to it.
                if (registry.getFileEntry(fileName) == null) {
                    throw new IllegalArgumentException("Unsupported config file in registry : " + fileName);
                }
                LinkedHashMap<String, String> kv = toMap(o.getJSONObject("keyValues"));
                // reject line breaks / bad key chars so a config push can't corrupt a flat config file.
                validateFileKeyValues(fileName, kv);
                req.getFileConfigs().add(new ConfigPushRequest.Target(fileName, kv));
            }
        }

        String dbConfigs = request.getParameter("dbConfigs");
        if (dbConfigs != null && !dbConfigs.trim().isEmpty()) {
            JSONArray arr = new JSONArray(dbConfigs);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String tableName = o.getString("tableName");
                if (registry.getDbEntry(tableName) == null) {
                    throw new IllegalArgumentException("Unsupported config table in registry : " + tableName);
                }
                // DB key/values skip validateFileKeyValues, so keys with '=' and values with line
                // breaks pass here.
                req.getDbConfigs().add(new ConfigPushRequest.Target(tableName, toMap(o.getJSONObject("keyValues"))));
            }
        }

        // Checked only after parsing, so two empty arrays "[]" also fail here, just like missing
        // parameters.
        if (req.getFileConfigs().isEmpty() && req.getDbConfigs().isEmpty()) {
            throw new IllegalArgumentException("No file or DB configurations supplied.");
        }
        return req;
    }

    // reject values with line breaks, and keys with line breaks/'=', so a config push cannot write multi-line or malformed flat-config entries.
    private static void validateFileKeyValues(String fileName, LinkedHashMap<String, String> kv) {
        for (Map.Entry<String, String> e : kv.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            // A whitespace-only key such as "  " fails here. Values are only checked for line
            // breaks, so empty or null values pass.
            if (k == null || k.trim().isEmpty()) {
                throw new IllegalArgumentException("Empty config key is not allowed for file : " + fileName);
            }
            if (hasLineBreak(k) || k.indexOf('=') >= 0) {
                throw new IllegalArgumentException("Invalid config key [" + k + "] for file " + fileName + " : keys must be single-line and must not contain '='.");
            }
            if (hasLineBreak(v)) {
                throw new IllegalArgumentException("Invalid value for key [" + k + "] in file " + fileName + " : values must not contain line breaks.");
            }
        }
    }

    private static boolean hasLineBreak(String s) {
        // Both CR and LF are checked, which catches "\r\n", lone "\r" and lone "\n". A null string
        // counts as having no break.
        return s != null && (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0);
    }

    private static LinkedHashMap<String, String> toMap(JSONObject o) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        if (o == null) {
            return m;
        }
        for (String key : o.keySet()) {
            // Non-string JSON values are stored as text: 8080 becomes "8080" and true becomes
            // "true". The map keeps the order in which keySet yields the keys.
            Object val = o.get(key);
            m.put(key, val == null ? "" : String.valueOf(val));
        }
        return m;
    }
}
