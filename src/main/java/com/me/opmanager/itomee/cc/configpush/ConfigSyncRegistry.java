/*
 * Reads ConfigSyncRegistry.xml from the conf directory, turning each named file element into a
 * FileConfigEntry and each named table element into a DbConfigEntry, both keyed by name in
 * document order. getInstance builds one shared instance lazily, and reload swaps in a freshly
 * parsed one. The appliers look targets up by name, and a null lookup means an unknown target. A
 * missing or unparsable file is logged rather than thrown, leaving the maps empty or partly
 * filled.
 */
package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton registry for config-push syncable targets.
 *
 * Loads ConfigSyncRegistry.xml from the conf directory on first use and keeps
 * the file-config and DB-config maps in memory until {@link #reload()}.
 */
public final class ConfigSyncRegistry {

    /**
     * Volatile so a thread that reads it outside the lock sees a fully built registry; callers
     * still holding an old instance keep its old maps after reload.
     */
    private static volatile ConfigSyncRegistry instance;

    /**
     * Insertion order follows the XML, so the name lists come back in document order; a duplicate
     * name keeps its first position but takes the later element's values.
     */
    private final LinkedHashMap<String, FileConfigEntry> fileEntries = new LinkedHashMap<>();
    private final LinkedHashMap<String, DbConfigEntry>   dbEntries   = new LinkedHashMap<>();

    private ConfigSyncRegistry() {
        // Parsing runs inside the constructor, so both getInstance and reload have finished
        // loading before the instance is published.
        load();
    }

    public static ConfigSyncRegistry getInstance() {
        if (instance == null) {
            synchronized (ConfigSyncRegistry.class) {
                // The second check under the lock stops two threads that both saw null from each
                // building a registry.
                if (instance == null) {
                    instance = new ConfigSyncRegistry();
                }
            }
        }
        return instance;
    }

    /** Forces a reload from disk - call after updating ConfigSyncRegistry.xml. */
    public static synchronized void reload() {
        // Static synchronized locks the same class monitor as getInstance, so a reload cannot
        // interleave with first-time construction.
        instance = new ConfigSyncRegistry();
    }

    // ── XML loading ──────────────────────────────────────────────────────────

    private void load() {
        File registryFile = new File(FileConstants.CONF_DIR + File.separator + "ConfigSyncRegistry.xml");
        // Without the file, every lookup returns null and the name lists are empty.
        if (!registryFile.exists()) {
            ConfigPushLogUtil.error("ConfigSyncRegistry :: registry file not found at "
                    + registryFile.getAbsolutePath(), new Exception("ConfigSyncRegistry.xml missing"));
            return;
        }
        try {
            Document doc = XmlUtil.getSafeDocumentBuilder().parse(registryFile);
            doc.getDocumentElement().normalize();
            parseFiles(doc);
            parseTables(doc);
            ConfigPushLogUtil.debug("ConfigSyncRegistry :: loaded " + fileEntries.size()
                    + " file entries and " + dbEntries.size() + " db entries from " + registryFile.getName());
        } catch (Exception e) {
            // Entries added before the failing element stay in the maps.
            ConfigPushLogUtil.error("ConfigSyncRegistry :: failed to parse "
                    + registryFile.getAbsolutePath(), e);
        }
    }

    private void parseFiles(Document doc) {
        // Matches file elements at any depth in the document, whatever their parent.
        NodeList files = doc.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            Node node = files.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element el = (Element) node;
            String name = el.getAttribute("name");
            // getAttribute returns an empty string for an absent attribute, so such elements are
            // skipped; the name is used untrimmed as the map key.
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            String parserType       = el.getAttribute("parser-type");
            String commentChar      = el.getAttribute("comment-char");
            // Blank comment-char and custom-parser-class become null, but a blank parser-type
            // stays an empty string.
            String customParserClass = el.getAttribute("custom-parser-class");
            String path             = childText(el, "path");
            fileEntries.put(name, new FileConfigEntry(name, path, parserType,
                    emptyToNull(commentChar), emptyToNull(customParserClass)));
        }
    }

    private void parseTables(Document doc) {
        NodeList tables = doc.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            Node node = tables.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element el = (Element) node;
            String name = el.getAttribute("name");
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            String tableName    = el.getAttribute("table-name");
            if (tableName == null || tableName.trim().isEmpty()) {
                // For example, a table element named alarms with no table-name attribute targets
                // the table alarms.
                tableName = name;
            }
            String keyColumn    = childText(el, "key-column");
            String valueColumn  = childText(el, "value-column");
            String filterColumn = childText(el, "filter-column");
            dbEntries.put(name, new DbConfigEntry(name, tableName, keyColumn, valueColumn,
                    emptyToNull(filterColumn)));
        }
    }

    private String childText(Element parent, String tag) {
        // Searches all descendants and uses only the first match.
        NodeList nl = parent.getElementsByTagName(tag);
        if (nl.getLength() == 0) {
            return null;
        }
        Node n = nl.item(0);
        // An empty child element yields an empty string rather than null.
        return n.getTextContent() == null ? null : n.getTextContent().trim();
    }

    private String emptyToNull(String s) {
        return (s == null || s.trim().isEmpty()) ? null : s.trim();
    }

    // ── Public accessors ─────────────────────────────────────────────────────

    public List<String> getFileNames() {
        // A read-only copy, so callers can neither change nor observe the registry's own key set.
        return Collections.unmodifiableList(new ArrayList<>(fileEntries.keySet()));
    }

    public List<String> getDbTableNames() {
        return Collections.unmodifiableList(new ArrayList<>(dbEntries.keySet()));
    }

    public FileConfigEntry getFileEntry(String name) {
        return fileEntries.get(name);
    }

    public DbConfigEntry getDbEntry(String name) {
        return dbEntries.get(name);
    }
}
