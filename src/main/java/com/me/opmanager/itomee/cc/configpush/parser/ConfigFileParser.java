package com.me.opmanager.itomee.cc.configpush.parser;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and rewrites the key/values of one kind of config file. A null comment
 * character means the parser's own default.
 */
public interface ConfigFileParser {
    /** Returns the key/values of the file in file order; comment and blank lines are skipped. */
    Map<String, String> read(File file, String commentChar) throws Exception;

    /**
     * Rewrites the given keys in place, leaving every other line as it is; a key the
     * file does not hold yet is added at the end.
     */
    void apply(File file, LinkedHashMap<String, String> upserts, String commentChar) throws Exception;
}
