package com.me.opmanager.itomee.cc.configpush.parser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Built-in parser for "key=value" files (parser-type "properties"). A line whose first
 * non-blank text starts with the comment character ("#" by default) is a comment; a line
 * without '=' is a key with a null value.
 */
public class PropertiesConfigParser implements ConfigFileParser {
    private static final char SEPARATOR = '=';

    public Map<String, String> read(File file, String commentChar) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        // Input that is not valid UTF-8 throws instead of being read.
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String key = keyOf(line, commentChar);
            if (key != null) {
                int sep = line.indexOf(SEPARATOR);
                // The value is everything after the first '=', trimmed. For a repeated key the
                // last value wins, at the first key's position.
                result.put(key, sep < 0 ? null : line.substring(sep + 1).trim());
            }
        }
        return result;
    }

    public void apply(File file, LinkedHashMap<String, String> upserts, String commentChar) throws Exception {
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A single CRLF anywhere makes the whole file CRLF on write, and the last line always gets
        // a line end.
        String eol = content.contains("\r\n") ? "\r\n" : "\n";
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        Set<String> written = new LinkedHashSet<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String key = keyOf(line, commentChar);
            // Every line holding a matched key is rewritten, so a key that is repeated in the file
            // changes everywhere.
            if (key == null || !upserts.containsKey(key)) {
                continue;
            }
            // Keep the key text and the spacing around '=' as they are; only the value changes.
            int sep = line.indexOf(SEPARATOR);
            // "port = 80" keeps "port =" and the gap " ", giving "port = 8080". A bare "port"
            // becomes "port=8080".
            String head = sep < 0 ? line.replaceAll("\\s+$", "") + SEPARATOR : line.substring(0, sep + 1);
            String rest = sep < 0 ? "" : line.substring(sep + 1);
            String gap = rest.substring(0, rest.length() - rest.replaceAll("^[ \\t]+", "").length());
            // A null value is written as the text "null".
            lines.set(i, head + gap + upserts.get(key));
            written.add(key);
        }
        for (Map.Entry<String, String> kv : upserts.entrySet()) {
            if (!written.contains(kv.getKey())) {
                // New keys go at the end in upserts order, as "key=value" without spaces.
                lines.add(kv.getKey() + SEPARATOR + kv.getValue());
            }
        }
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(line).append(eol);
        }
        // Written beside the target and moved over it, so a failure never leaves a half-written file.
        File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".configpush.tmp");
        Files.write(tmp.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The key of a key/value line, or null for a blank or comment line. */
    private static String keyOf(String line, String commentChar) {
        String t = line.trim();
        // An empty comment string also means "#". The comment may be several characters, matched
        // at the start of the trimmed line.
        String comment = (commentChar == null || commentChar.isEmpty()) ? "#" : commentChar;
        if (t.isEmpty() || t.startsWith(comment)) {
            return null;
        }
        int sep = t.indexOf(SEPARATOR);
        // "a = b" gives key "a". A line starting with '=' has an empty key and is skipped on read
        // and never rewritten.
        String key = (sep < 0 ? t : t.substring(0, sep)).trim();
        return key.isEmpty() ? null : key;
    }
}
