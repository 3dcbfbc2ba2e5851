/*
 * Synchronizes NCM startup data between servers over module notification 2608. When the server
 * role is not 2, setRequest builds a persistence DataObject from getDO, adds the message parser
 * XML files and the dynamic device template XML, and sends the bundle to the region ID named in
 * the request. When the role is 2, it receives that bundle, builds its own local DataObject with
 * the same skip flag, diffs it against the incoming one, writes the template and parser files, and
 * applies the diff with DataAccess.update. A lazily created single instance registers itself on
 * construction and deregisters in shutDown.
 */
package com.me.opmanager.itomee.ncm.common;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.compliance.dao.NCMCommandTemplateDao;
import com.adventnet.ncm.devicemgmt.devicetemplate.DeviceTemplateMgr;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.NCMCommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.ncm.noc.NCMEEStartupDownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class NCMEEUpdateStartupDataListner implements ModuleListener {
    private static final Logger LOGGER = Logger.getLogger(NCMEEUpdateStartupDataListner.class.getName());
    public static final String STARTUP_DATA_UPDATE_STRING = "UPDATE_NCMEE_STARTUP_DATA";
    /**
     * Tables dropped from the synced set unless the request carries doNotSkipTables as true; getDO
     * removes them from its table list.
     */
    public static final ArrayList<String> TABLES_TO_BE_REMOVED_PPM = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
           	add("ConnectionSpec");
       		add("DataRetrievalConnectionSpec");
       		add("SelectQuery");
       		add("SelectTable");
       		add("SelectColumn");
       		add("SortColumn");
       		add("JoinTable");
       		add("JoinColumns");
       		add("Criteria");
       		add("RelationalCriteria");
       		add("NCMDeviceGroup");
       		add("NCMCustomReportDefinition");
       		add("NCMCustomReportCompliance");
       		add("NCMLabel");
       		add("NCMConfigletGroup");
       		add("NCMUserConfigletGroupInfo");
       		add("NCMTemplate");
       		add("NCMDeviceCustomTemplate");
       		add("NCMSysOIDCustomTemplate");
       		add("NCMDeviceSyslogTemplate");
       		add("NCMConfigletVariables");
       		add("NCMVariableRegex");
       		add("NCMVariableSelectionValues");
        };
    };
    /**
     * Tables whose rows, on a probe server, are pruned by the rows that
     * NCMCommandTemplateDao.getNonDisDO returns before they are synced.
     */
    private static final ArrayList<String> COMMAND_TABLES = new ArrayList<String>() {
        {
            add("NCMExecutionGroup");
            add("NCMExecutionGroupInfo");
            add("InteractionSpec");
            add("CLIInteractionSpec");
            add("Record");
            add("CLIInputRecord");
            add("CLICommand");
            add("NCMReadFromResponse");
        }
    };
    /**
     * Set back to null by shutDown, so the next getInstance builds a new object and registers
     * again.
     */
    private static NCMEEUpdateStartupDataListner instance = null;

    /**
     * Creating the instance is what subscribes it to 2608 notifications, so getInstance must be
     * called before any request can arrive.
     */
    private NCMEEUpdateStartupDataListner() {
            registerForResponse();
    }

    /**
     * Synchronized so two threads cannot each build an instance and register twice.
     */
    public static synchronized NCMEEUpdateStartupDataListner getInstance() {
        if (instance == null) {
                instance = new NCMEEUpdateStartupDataListner();
        }
        return instance;
    }

    private void registerForResponse() {
        try {
            // Role 1 registers with SPPNOCHandler and role 2 with NOCServerCommAPI; an invalid
            // installation or any other role registers nothing. A failure is only printed, and the
            // instance is still returned.
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(2608, this);
            } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(2608, this);
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Properties setRequest(DataObject dataObject) {
        try {
            // Role 2 is the receiving side: the payload here is the map that the other branch
            // built.
            if (NmsUtil.getServerRole() == 2) {
                HashMap<String, Object> reqMap = (HashMap<String, Object>) dataObject.getObjectData();
                com.adventnet.persistence.DataObject fromCentral = (com.adventnet.persistence.DataObject) reqMap.get("dObj");
                // Unboxing cast: if the key is missing this throws, and the outer catch turns it
                // into a failure ACK.
                boolean doNotSkipTables = (boolean) reqMap.get("doNotSkipTables");
                // Built with the same flag as the sender's, so both sides read the same set of
                // tables before the diff.
                com.adventnet.persistence.DataObject dObj = getDO(doNotSkipTables);
                dObj = dObj.diff(fromCentral);
                OpManagerLogger.DISTOUT.log("### DO after diff  ::: " + dObj, 3);
                Document doc = (Document) reqMap.get("dynamicDTFile");
                HashMap<String, Document> parserFiles = (HashMap<String, Document>) reqMap.get("parserFiles");
                try {
                    // The sender adds the template document only when its file exists, so a null
                    // here leaves the local template and schema unchanged.
                    if (doc != null) {
                        NCMEEStartupDownloadListener.populateDTXMLFile(doc, FileConstants.NCM_DYNAMIC_DT_FILE);
                        DeviceTemplateMgr.populateDynamicDTSchema();
                    }
                    try {
                        if (parserFiles != null) {
                            // Canonical paths resolve ".." and links, so the containment check
                            // below compares real locations.
                            File parserBaseDir = new File(FileConstants.NCM_DT_MSG_PARSER_DIR).getCanonicalFile();
                            for (String fileName : parserFiles.keySet()) {
                                String filePath = FileConstants.NCM_DT_MSG_PARSER_DIR + File.separator + fileName;
                                File targetFile = new File(filePath).getCanonicalFile();
                                // For example, a name such as "../x.xml" resolves outside the
                                // parser directory and is skipped. A name that resolves to the
                                // directory itself is skipped too.
                                if (targetFile.equals(parserBaseDir) || !targetFile.toPath().startsWith(parserBaseDir.toPath())) {
                                    LOGGER.log(Level.WARNING, "Skipping parser file outside parser directory: " + fileName);
                                    continue;
                                }
                                // Existing parser files are kept and never overwritten by the
                                // incoming copy.
                                if (!new File(filePath).exists()) {
                                    NCMEEStartupDownloadListener.populateMsgParserXMLFile(parserFiles.get(fileName), filePath);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Parser file errors are only printed, so the database update below still
                        // runs.
                        e.printStackTrace();
                    }
                    // Runs after the file writes. If it fails, the method returns a failure ACK
                    // carrying the exception message instead of the plain ACK.
                    DataAccess.update(dObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    return EEFrameworkUtil.sendACKResponse("2608 :: " + e.getMessage());
                }
            } else {
                // Sending side: the region ID of the incoming request selects the destination of
                // the reply data.
                String probeId = dataObject.getRegionID();
                // On this side the object data is the Boolean flag itself; it is replaced by the
                // request map further down.
                boolean doNotSkipTables = (boolean) dataObject.getObjectData();
                com.adventnet.persistence.DataObject dObj = getDO(doNotSkipTables);
                HashMap<String, Object> reqForm = new HashMap<>();
                reqForm.put("dObj", dObj);
                File parserDir = new File(FileConstants.NCM_DT_MSG_PARSER_DIR);
                reqForm.put("parserFiles", NCMEEStartupDownloadListener.getParserFiles(parserDir));
                reqForm.put("doNotSkipTables", doNotSkipTables);
                File inputFile = new File(FileConstants.NCM_DYNAMIC_DT_FILE);
                if (inputFile.exists()) {
                    Document doc = XmlUtil.parseXML(inputFile);
                    reqForm.put("dynamicDTFile", doc);
                }
                // Reuses the incoming DataObject, replacing its payload with the map that the
                // receiving branch reads by these same keys.
                dataObject.setObjectData(reqForm);
                ITOMEEDataTransfer.getInstance().sendData(probeId, dataObject, 2608);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return EEFrameworkUtil.sendACKResponse("2608 :: " + e.getMessage());
        }
        // This ACK covers only the local work: on the sending side it does not report whether the
        // receiver applied the data.
        return EEFrameworkUtil.sendACKResponse();
    }

    private com.adventnet.persistence.DataObject getDO(boolean doNotSkipTables) throws Exception {
        // getTableNames supplies the base list, which is narrowed by the flag and the installation
        // type.
        ArrayList<String> tablesToPopulate = NCMEEStartupDownloadListener.getTableNames();
        if (!doNotSkipTables) {
            tablesToPopulate.removeAll(TABLES_TO_BE_REMOVED_PPM);
        }
        // OPM EE installations that are not MSP also drop
        // NCMEEStartupDownloadListener.SKIP_TABLE_FOR_OPM.
        if (NCMEEUtil.getInstance().isValidOPMEEInstallation() && !NCMEEUtil.getInstance().isValidOPMMSPInstallation()) {
            tablesToPopulate.removeAll(NCMEEStartupDownloadListener.SKIP_TABLE_FOR_OPM);
        }
        com.adventnet.persistence.DataObject dObj = new WritableDataObject();
        // UVHValues rows for the chosen tables are fetched together with their ConfFile rows,
        // joined on FILEID, and appended ahead of the table data.
        SelectQuery sq = new SelectQueryImpl(new Table("UVHValues"));
        sq.addSelectColumn(new Column("UVHValues", "*"));
        sq.addSelectColumn(new Column("ConfFile", "*"));
        Criteria uvhCriteria = new Criteria(new Column("UVHValues", "TABLE_NAME"), tablesToPopulate.toArray(), 8);
        sq.setCriteria(uvhCriteria);
        sq.addJoin(new Join("UVHValues", "ConfFile", new String[] { "FILEID" }, new String[] { "FILEID" }, 1));
        com.adventnet.persistence.DataObject uvhDO = DataAccess.get(sq);
        dObj.append(uvhDO);
        com.adventnet.persistence.DataObject commandDO = null;
        // Only a probe server loads the command data used below to prune COMMAND_TABLES; elsewhere
        // commandDO stays null.
        if (NCMEEUtil.isProbeServer()) {
            commandDO = NCMCommandTemplateDao.getInstance().getNonDisDO();
        }

        for (String tableName : tablesToPopulate) {
            // A null Row reads the whole table.
            com.adventnet.persistence.DataObject temp = DataAccess.get(tableName, (Row) null);

            try {
                // Drop the command rows returned by getNonDisDO from the data to be synced
                if (NCMEEUtil.isProbeServer() && COMMAND_TABLES.contains(tableName) && NCMCommonUtil.isNotNullOrEmpty(commandDO) && commandDO.containsTable(tableName)) {
                    // A row that fails to delete is logged and the loop goes on, so one bad row
                    // does not stop the rest of the pruning.
                    commandDO.getRows(tableName).forEachRemaining(row -> {
                        try {
                            temp.deleteRow((Row) row);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Error while deleting row from table " + tableName, e);
                        }
                    });
                }
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Error while processing COMMAND_TABLES " + tableName, e);
            }

            // Rows are sorted ascending by every primary key column in order. For a key (A, B),
            // rows are ordered by A, then by B. Tables with an empty key list are left unsorted.
            PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
            List<String> columns = pkd.getColumnList();
            if (columns.size() > 0) {
                SortColumn[] sortColumns = new SortColumn[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    sortColumns[i] = new SortColumn(new Column(tableName, columns.get(i)), true);
                }
                temp.sortRows(tableName, sortColumns);
            }
            dObj.append(temp);
        }

        return dObj;
    }

    @Override
    public int getModuleID() {
        // Must match the 2608 used in registerForResponse, shutDown and sendData.
        return 2608;
    }

    @Override
    public void shutDown() {
        // Mirrors the registration choice, so only the API that was registered with is released.
        if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(2608);
        } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(2608);
        }
        instance = null;
    }
}
