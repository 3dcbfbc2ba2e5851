// Stand-in for the host's API database helper: runs a prepared statement; no installed-patch records and no Meraki AP categories here.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.persistence.DataObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class APIDBUtil {
    private static final APIDBUtil INSTANCE = new APIDBUtil();

    public static APIDBUtil getInstance() {
        return INSTANCE;
    }

    public ResultSet getResultSet(PreparedStatement ps) throws SQLException {
        return ps.executeQuery();
    }

    /** An SQL IN-list text that matches no category. */
    public String getMerakiAPCategoryQry() {
        return "''";
    }

    public DataObject getInstalledPatchDetailsDO(String status) {
        return null;
    }

    /** Whether the query may be run: a SELECT statement. */
    public boolean isValidQuery(String query, Map<String, Boolean> skipModules) {
        return query != null && query.trim().toLowerCase().startsWith("select");
    }

    public void restoreRebrandProps() {
    }

    /** Keeps the graph display settings in DataMgmtHandler's DEFAULT properties. */
    public boolean setGraphDisplayStatsMaintenance(java.util.Properties props) {
        for (String key : props.stringPropertyNames()) {
            com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler.getInstance().getGraphDisplayProperties("DEFAULT").put(key, props.getProperty(key));
        }
        return true;
    }

    /** Whether the text carries no quote, statement separator or comment. */
    public boolean isValidQuery(String text) {
        return text != null && !text.matches("(?s).*(['\";]|--|/\\*).*");
    }

    /** Whether the select text carries a second statement or a comment. */
    public boolean isSelectQueryVulnerable(String query) {
        return query == null || query.contains(";") || query.contains("--") || query.contains("/*");
    }
}
