package com.me.opmanager.itomee.cc.configpush;

import com.me.opmanager.itomee.cc.configpush.parser.ConfigFileParser;
import com.me.opmanager.itomee.cc.configpush.parser.ConfigParserFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies key-value pairs to a file config entry defined in
 * ConfigSyncRegistry.xml.  Resolves the correct parser from the
 * registry and calls {@link ConfigFileParser#apply}.
 *
 * UPDATE-ONLY BEHAVIOUR
 * ---------------------
 * Except for system_properties.conf, a source key that does NOT already
 * exist in the target file is never inserted.  If ANY supplied key is
 * missing we fail loudly and apply NOTHING.
 *
 * Only keys whose value DIFFERS from what is already on disk are
 * forwarded to the parser; if every value is already identical the
 * file is left untouched.
 */
public final class FileConfigApplier {

    private FileConfigApplier() {
        // utility
    }

    /**
     * @throws Exception if a registry entry is unknown, the file is missing,
     *         any key is absent from an update-only target file, or the parser
     *         cannot write (details in message).
     */
    public static void apply(String fileName, Map<String, String> keyValues) throws Exception {
        FileConfigEntry entry = ConfigSyncRegistry.getInstance().getFileEntry(fileName);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown config file in registry : " + fileName);
        }

        File file = entry.resolveFile();
        if (!file.exists()) {
            throw new FileNotFoundException("Config file not found on this node : " + file.getAbsolutePath());
        }

        ConfigFileParser parser = ConfigParserFactory.getParser(entry.getParserType(), entry.getCustomParserClass());

        // Order-preserving view of the requested keys (for deterministic logging
        // and stable missing-key reporting).
        LinkedHashMap<String, String> requested = (keyValues instanceof LinkedHashMap)
                ? (LinkedHashMap<String, String>) keyValues
                : new LinkedHashMap<>(keyValues);

        // system_properties.conf is the only file that may receive new keys:
        // the existence check is skipped and the parser upserts.  Every other
        // config file stays strictly update-only.
        boolean insertAllowed = "system_properties.conf".equals(fileName);

        Map<String, String> current = null;
        Exception readFailure = null;
        try {
            // A read failure is kept rather than thrown. How it is treated depends on whether the
            // file may take new keys.
            current = parser.read(file, entry.getCommentChar());
        } catch (Exception e) {
            readFailure = e;
        }

        if (!insertAllowed) {
            // Update-only files: if the target cannot be read we cannot prove the
            // keys are present, so the whole batch is rejected with nothing applied.
            // Likewise if any requested key is absent from the target.
            if (current == null) {
                throw new Exception("Update-only config file [" + fileName + "]: could not verify existing keys ("
                        + ConfigPushLogUtil.failureReason(readFailure)
                        + ") and insert operation is restricted - no changes applied.");
            }
            List<String> missing = new ArrayList<>();
            for (String key : requested.keySet()) {
                // Presence is checked by key only, so a key that exists with a null value still
                // counts as present.
                if (!current.containsKey(key)) {
                    missing.add(key);
                }
            }
            if (!missing.isEmpty()) {
                throw new Exception("Key(s) " + missing + " not available in config file ["
                        + fileName + "] (" + file.getAbsolutePath()
                        + ") and insert operation is restricted (update-only target) - no changes applied.");
            }
        } else if (current == null) {
            // Insert-allowed file we could not read: forward all requested keys
            // and let the parser upsert instead of aborting.
            ConfigPushLogUtil.error("FileConfigApplier :: read() failed on "
                    + file.getAbsolutePath() + " - applying all requested keys (insert-allowed file).", readFailure);
        }

        // Drop keys whose value is already identical on disk.  When `current`
        // is unavailable, all requested keys are forwarded.
        LinkedHashMap<String, String> upserts = (current == null)
                ? requested : filterUnchanged(current, requested, file);
        if (upserts.isEmpty()) {
            ConfigPushLogUtil.debug("FileConfigApplier :: all " + requested.size()
                    + " key(s) already identical in " + file.getAbsolutePath() + " - no change written.");
            return;
        }

        ConfigPushLogUtil.debug("FileConfigApplier :: applying " + upserts.size() + " of " + requested.size()
                + " key(s) to " + file.getAbsolutePath() + " [parser=" + entry.getParserType() + "]");
        parser.apply(file, upserts, entry.getCommentChar());
    }

    /**
     * Returns the subset of {@code requested} whose value is absent or DIFFERS
     * from the on-disk value (the keys we must actually write).
     */
    private static LinkedHashMap<String, String> filterUnchanged(
            Map<String, String> current, LinkedHashMap<String, String> requested, File file) {
        LinkedHashMap<String, String> toApply = new LinkedHashMap<>();
        for (Map.Entry<String, String> kv : requested.entrySet()) {
            String cur = current.get(kv.getKey());
            // An absent key has a null current value and is always forwarded, which is how new
            // keys reach the file that accepts them.
            if (cur != null && cur.equals(kv.getValue())) {
                ConfigPushLogUtil.debug("FileConfigApplier :: key [" + kv.getKey()
                        + "] already identical in " + file.getName() + " - skipping.");
                continue; // already correct, no rewrite
            }
            toApply.put(kv.getKey(), kv.getValue());
        }
        return toApply;
    }
}
