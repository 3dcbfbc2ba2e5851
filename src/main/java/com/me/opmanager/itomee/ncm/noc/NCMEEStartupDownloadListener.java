package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.itomee.ncm.common.NCMEEModuleListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Receives the NCM startup download (2601) and hands it to the host's NCM module. It also names
 * the NCM tables synced at startup and reads and writes the device template and message parser
 * XML files that go with them (NCMEEUpdateStartupDataListner).
 */
public class NCMEEStartupDownloadListener extends NCMEEModuleListener {
    /**
     * Host query definition tables: an OPM installation keeps its own rows in them, so they are
     * not synced there.
     */
    public static final List<String> SKIP_TABLE_FOR_OPM = Arrays.asList("ConnectionSpec", "DataRetrievalConnectionSpec", "SelectQuery", "SelectTable",
            "SelectColumn", "SortColumn", "JoinTable", "JoinColumns", "Criteria", "RelationalCriteria");

    /**
     * The order is kept: the query definition tables, which SKIP_TABLE_FOR_OPM also names, come
     * before the NCM tables that follow them.
     */
    private static final List<String> TABLE_NAMES = Arrays.asList("ConnectionSpec", "DataRetrievalConnectionSpec", "SelectQuery", "SelectTable",
            "SelectColumn", "SortColumn", "JoinTable", "JoinColumns", "Criteria", "RelationalCriteria", "NCMDeviceGroup", "NCMCustomReportDefinition",
            "NCMCustomReportCompliance", "NCMLabel", "NCMConfigletGroup", "NCMUserConfigletGroupInfo", "NCMTemplate", "NCMDeviceCustomTemplate",
            "NCMSysOIDCustomTemplate", "NCMDeviceSyslogTemplate", "NCMConfigletVariables", "NCMVariableRegex", "NCMVariableSelectionValues",
            "NCMExecutionGroup", "NCMExecutionGroupInfo", "InteractionSpec", "CLIInteractionSpec", "Record", "CLIInputRecord", "CLICommand",
            "NCMReadFromResponse");

    private static NCMEEStartupDownloadListener instance = null;

    private NCMEEStartupDownloadListener() {
        super(DataTransferID.NCM_START_UP_DOWNLOAD);
    }

    public static synchronized NCMEEStartupDownloadListener getInstance() {
        if (instance == null) {
            instance = new NCMEEStartupDownloadListener();
        }
        return instance;
    }

    /** The tables synced at startup, parents first, in a new list that the caller may edit. */
    public static ArrayList<String> getTableNames() {
        // A copy, so removing entries such as SKIP_TABLE_FOR_OPM for an OPM installation leaves
        // the shared list unchanged.
        return new ArrayList<>(TABLE_NAMES);
    }

    /** The XML files directly in the parser directory, parsed, by file name (none if it is missing). */
    public static HashMap<String, Document> getParserFiles(File parserDir) throws Exception {
        HashMap<String, Document> files = new HashMap<>();
        // listFiles gives null when the directory is missing or is not a directory; the result is
        // then an empty map.
        File[] list = parserDir.listFiles();
        if (list != null) {
            for (File file : list) {
                // The extension test ignores case, subdirectories are not entered, and keys are
                // bare file names without a path.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")) {
                    files.put(file.getName(), XmlUtil.parseXML(file));
                }
            }
        }
        return files;
    }

    public static void populateDTXMLFile(Document doc, String filePath) throws Exception {
        writeXML(doc, filePath);
    }

    public static void populateMsgParserXMLFile(Document doc, String filePath) throws Exception {
        writeXML(doc, filePath);
    }

    private static void writeXML(Document doc, String filePath) throws Exception {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            // Missing parent directories are created; the mkdirs result is not checked, so a
            // failure shows up in the transform.
            file.getParentFile().mkdirs();
        }
        // The default transformer writes the document unindented and replaces any existing file.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
    }

    @Override
    public void shutDown() {
        deRegister();
        instance = null;
    }
}
