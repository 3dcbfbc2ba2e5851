/*
 * Builds the startup data bundle sent to a probe from database tables. The lazily created
 * singleton reads the table list once from download-do.conf and checks it with a query on the
 * first table. constructDO merges UVHValues rows, each listed table, and rows from fixed queries
 * (conf files, interface templates, thresholds, alarm rules, one system setting) into one
 * persistence DataObject, then converts it to the communication DataObject. If building fails, or
 * the conf file was missing, it returns an XML Error element instead. The error field is shared
 * between the constructor and constructDO and is never cleared.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.start.checks.FileCorruptionHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.cc.CCHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

public class StartUpDownloadHandler {

    /**
     * Single instance created by getInstance; the conf file is read only when it is created.
     */
    private static StartUpDownloadHandler sendDO;
    /**
     * Stays null only when download-do.conf is missing; constructDO then goes straight to the
     * error reply.
     */
    private List<String> tableNames;
    /**
     * Read only when the build fails or tableNames is null, so a successful build ignores an
     * earlier error.
     */
    private String error = null;

    private StartUpDownloadHandler() {
        final String fileLoc = FileConstants.CONF_DIR + "download-do.conf";
        final File file = new File(fileLoc);
        if (!file.exists()) {
            this.error = "Error : The file download-do.conf file is not present under conf directory. Fix this and restart the Central Server.";
            OpManagerLogger.DISTERR.log(this.error, 1);
            // Returns without creating tableNames, which makes every later constructDO call reply
            // with this error.
            return;
        }
        this.tableNames = new ArrayList<>();
        try {
            final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed; blank lines and lines starting with # are skipped, and any
                // other line is taken as a table name in file order.
                if (line.trim().equals("") || line.startsWith("#")) {
                    continue;
                }
                this.tableNames.add(line);
            }
            // In this edition three file-monitoring tables are added after the listed ones, even
            // if the file already names them.
            if (NmsUtil.isMSPEdition) {
                this.tableNames.add("filemonitors");
                this.tableNames.add("filemonitortemplates");
                this.tableNames.add("foldermonitors");
            }
            // The result of this query on the first table is discarded; it only proves the table
            // can be read. An empty list makes get(0) throw, which lands in the catch below.
            final SelectQuery sq = new SelectQueryImpl(new Table(this.tableNames.get(0)));
            sq.addSelectColumn(new Column(this.tableNames.get(0), "*"));
            DataAccess.get(sq);
            OpManagerLogger.DISTERR.log("DOs to be transfered to probe : " + this.tableNames, 4);
        }
        catch (final Exception e2) {
            // tableNames is already non-null here, so constructDO will still try to build despite
            // this error.
            this.error = "Error while parsing download-do.conf file : " + e2.getMessage();
            OpManagerLogger.DISTERR.fail(this.error, e2);
            FileCorruptionHandler.getInstance().handleError(1033);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized StartUpDownloadHandler getInstance() {
        if (StartUpDownloadHandler.sendDO == null) {
            StartUpDownloadHandler.sendDO = new StartUpDownloadHandler();
        }
        return StartUpDownloadHandler.sendDO;
    }

    public DataObject constructDO() {
        try {
            if (this.tableNames != null) {
                com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)new WritableDataObject();
                // UVHValues rows are filtered by TABLE_NAME against the whole list of table names.
                final Criteria uvhCriteria = new Criteria(new Column("UVHValues", "TABLE_NAME"), this.tableNames.toArray(), 8);
                com.adventnet.persistence.DataObject uvhDO = DataAccess.get("UVHValues", uvhCriteria);
                dObj.append(uvhDO);
                for (final String tableName : this.tableNames) {
                    // Each listed table is fetched with a null row and appended in list order.
                    com.adventnet.persistence.DataObject temp = DataAccess.get(tableName, (Row)null);
                    dObj.append(temp);
                }
                // The conf-file, interface-template and settings helpers throw, so any of their
                // failures aborts the build and goes to the error reply; the threshold and
                // alarm-rule helpers catch and log their own failures, so those rows are simply
                // left out.
                this.appendConfFileDO(dObj);
                this.appendInterfaceTemplateDO(dObj);
                this.appendThresholdObjDO(dObj);
                this.appendAlarmRulesObjDO(dObj);
                this.appendConfFWSettings(dObj);
                OpManagerLogger.DISTOUT.log("StartUPDownloadHandler.constructDO() -- dObj ---> " + dObj, 4);
                return DataObjectUtil.getDataObject(dObj);
            }
        }
        catch (final Exception e) {
            this.error = "Error while Creating DO from the tables defined in download-do.conf file.: " + e.getMessage();
            OpManagerLogger.DISTERR.fail(this.error, e);
        }
        // Reached after a build failure or when tableNames is null; the reply is a document
        // wrapping an Error element built from a single Error property.
        if (this.error != null) {
            final Properties toRet = new Properties();
            toRet.setProperty("Error", this.error);
            final Element elt = XmlParseUtil.createNodeFromProperties(toRet, "Error");
            final Element element = XmlParseUtil.createDocElement(elt);
            return DataObjectUtil.getDataObject(element);
        }
        return null;
    }

    public DataObject constructDO(String probeName) {
        DataObject dataObject = constructDO();
        // The CC sync starts whether the build above produced data or an error reply.
        initiateCCSyncHandler(probeName);
        return dataObject;
    }

    private void appendConfFileDO(final com.adventnet.persistence.DataObject obj) throws DataAccessException, QueryConstructionException {
        final SelectQuery query = new SelectQueryImpl(new Table("ConfFile"));
        query.addSelectColumn(new Column("ConfFile", "*"));
        // Thirteen fixed ConfFile URLs joined with or; a new conf file must get its own clause
        // here to be sent.
        final Criteria crit = new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/CustomFieldType.xml", 11).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/GraphInfoData.xml", 11)).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/criteriaoptions.xml", 11)).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/WMIData.xml", 11)).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/ApplicationServices.xml", 11)).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/IntfTemplateDefinition.xml", 11)).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/SysLogRules.xml", 11)).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/ScriptMonitor.xml", 11)).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/ProcessTemplates.xml", 11)).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/TrapProcessorDetails.xml", 11)).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/GraphInfoData_Storage.xml", 11)).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/GraphAlternativeOIDs.xml", 11)).or(new Criteria(new Column("ConfFile", "URL"), (Object)"conf/OpManager/do/IPMIMonitoring.xml", 11));
        query.setCriteria(crit);
        // Rows come back ordered by FILEID.
        final SortColumn sort = new SortColumn(new Column("ConfFile", "FILEID"), true);
        query.addSortColumn(sort);
        final com.adventnet.persistence.DataObject dataObject = DataAccess.get(query);
        obj.append(dataObject);
    }

    private void appendInterfaceTemplateDO(final com.adventnet.persistence.DataObject obj) throws DataAccessException {
        final SelectQuery query = (SelectQuery)new SelectQueryImpl(new Table("InterfaceIDMapper", "InterfaceIDMapper"));
        query.addSelectColumn(new Column("InterfaceIDMapper", "*"));
        query.addSelectColumn(new Column("InterfaceDefinitionTemplate", "*"));
        query.addSelectColumn(new Column("IntfMonitorValues", "*"));
        query.addSelectColumn(new Column("IntfTempUtilThreshold", "*"));
        query.addSelectColumn(new Column("IntfTempErrorThreshold", "*"));
        query.addSelectColumn(new Column("IntfTempDiscThreshold", "*"));
        query.addSelectColumn(new Column("IntfTempThresholdsExt", "*"));
        // Every joined table is keyed on the mapper's ID; the definition template joins through
        // its TYPEID.
        final Join join = new Join("InterfaceIDMapper", "InterfaceDefinitionTemplate", new String[] { "ID" }, new String[] { "TYPEID" }, 1);
        final Join join2 = new Join("InterfaceIDMapper", "IntfMonitorValues", new String[] { "ID" }, new String[] { "ID" }, 1);
        final Join join3 = new Join("InterfaceIDMapper", "IntfTempUtilThreshold", new String[] { "ID" }, new String[] { "ID" }, 1);
        final Join join4 = new Join("InterfaceIDMapper", "IntfTempErrorThreshold", new String[] { "ID" }, new String[] { "ID" }, 1);
        final Join join5 = new Join("InterfaceIDMapper", "IntfTempDiscThreshold", new String[] { "ID" }, new String[] { "ID" }, 1);
        final Join join6 = new Join("InterfaceIDMapper", "IntfTempThresholdsExt", new String[] { "ID" }, new String[] { "ID" }, 1);
        query.addJoin(join);
        query.addJoin(join2);
        query.addJoin(join3);
        query.addJoin(join4);
        query.addJoin(join5);
        query.addJoin(join6);
        // TYPEID is checked against the pairs {1, 272} and {277, 296} under comparator 14, and the
        // two clauses are joined with or.
        Criteria crit = new Criteria(new Column("InterfaceDefinitionTemplate", "TYPEID"), (Object[])new Long[] { 1L, 272L }, 14);
        crit = crit.or(new Criteria(new Column("InterfaceDefinitionTemplate", "TYPEID"), (Object[])new Long[] { 277L, 296L }, 14));
        query.setCriteria(crit);
        try {
            // Failing to render the SQL for the log is only printed; the fetch below still runs.
            OpManagerLogger.DISTOUT.log("StartUPDownloadHandler.appendInterfaceTemplateDO() -- query ---> " + RelationalAPI.getInstance().getSelectSQL(query), 4);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        obj.append(DataAccess.get(query));
    }

    private void appendThresholdObjDO(final com.adventnet.persistence.DataObject dObj) {
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table("ThresholdObjects"));
            sq.addSelectColumn(new Column("ThresholdObjects", "*"));
            final SelectQuery sq2 = new SelectQueryImpl(new Table("ThresholdToProbeIDMap"));
            sq2.addSelectColumn(new Column("ThresholdToProbeIDMap", "THRESHOLDNAME"));
            // Subquery selecting THRESHOLDNAME from ThresholdToProbeIDMap rows whose PROBEID is
            // compared with 0.
            sq2.setCriteria(new Criteria(new Column("ThresholdToProbeIDMap", "PROBEID"), (Object)new Long(0L), 0));
            final DerivedColumn column = new DerivedColumn("DerivedColAlias", sq2);
            // ThresholdObjects rows are kept by comparing NAME with the subquery's column.
            final Criteria crit = new Criteria(new Column("ThresholdObjects", "NAME"), (Object)column, 8);
            sq.setCriteria(crit);
            final com.adventnet.persistence.DataObject thresholdObjDO = DataAccess.get(sq);
            // Appended only when rows were found; any exception is logged, so the rest of the
            // bundle is still sent.
            if (thresholdObjDO != null && !thresholdObjDO.isEmpty()) {
                dObj.append(thresholdObjDO);
            }
        }
        catch (final Exception e) {
            MonitoringLogger.printErr(1, "Exception occurred while appending ThresholdObj DO to send it to probe", e);
        }
    }

    private void appendAlarmRulesObjDO(final com.adventnet.persistence.DataObject dObj) {
        try {
            final SelectQuery query = new SelectQueryImpl(new Table("AlarmProfile"));
            query.addSelectColumn(new Column("AlarmProfile", "*"));
            // AlarmProfile rows whose RegionId is compared with -1.
            final Criteria crit = new Criteria(new Column("AlarmProfile", "RegionId"), (Object)(-1), 0);
            query.setCriteria(crit);
            final com.adventnet.persistence.DataObject defAlarmRuleObj = DataAccess.get(query);
            if (defAlarmRuleObj != null && !defAlarmRuleObj.isEmpty()) {
                dObj.append(defAlarmRuleObj);
            }
            // Every DefaultAlarmRules row; if the profile query above throws, this query is
            // skipped because both share one try.
            final SelectQuery query2 = new SelectQueryImpl(new Table("DefaultAlarmRules"));
            query2.addSelectColumn(new Column("DefaultAlarmRules", "*"));
            final com.adventnet.persistence.DataObject defaultAlarmRulesObj = DataAccess.get(query2);
            if (defaultAlarmRulesObj != null && !defaultAlarmRulesObj.isEmpty()) {
                dObj.append(defaultAlarmRulesObj);
            }
        }
        catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("Error while appending DefaultAlarmRules DO to send it to probe", ex);
        }
    }

    private void initiateCCSyncHandler(String probeName) {
        // Runs only when both central flags are set; otherwise no sync is started.
        if (NmsUtil.isCentral && NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
            new Thread(() -> {
                try {
                    // The sync runs on its own named thread after a 2 s pause, so
                    // constructDO(probeName) returns without waiting; failures are only logged.
                    Thread.sleep(2000);
                    CCHandler.getInstance().initiateCCSync(probeName);
                } catch (Exception e) {
                    OpManagerLogger.DISTERR.fail("Error while initiating CC Sync Handler", e);
                }
            }, "CCSyncHandlerThread").start();
        }
    }

    private void appendConfFWSettings(com.adventnet.persistence.DataObject dObj) throws DataAccessException {
        OpManagerLogger.DISTOUT.log("StartUPDownloadHandler.appendConfFWSettings() :: Going to sync ConfFW Settings", 1);
        SelectQuery sq = new SelectQueryImpl(new Table("SystemSettings"));
        sq.addSelectColumn(new Column("SystemSettings", "*"));
        // Only the enableScriptDiscovery setting is sent; a failure here propagates and turns the
        // whole reply into an error.
        sq.setCriteria(new Criteria(new Column("SystemSettings", "PROPNAME"), "enableScriptDiscovery", 0));
        OpManagerLogger.DISTOUT.log("StartUPDownloadHandler.appendConfFWSettings() :: SelectQuery --> " + sq, 4);
        dObj.append(DataAccess.get(sq));
    }
}
