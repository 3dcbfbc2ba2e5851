// Stand-in for the host's API database helper: runs a prepared statement; no installed-patch records and no Meraki AP categories here.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.persistence.DataObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class APIDBUtil
{
    private static final APIDBUtil INSTANCE = new APIDBUtil();

    public static APIDBUtil getInstance()
    {
        return INSTANCE;
    }

    public ResultSet getResultSet(PreparedStatement ps) throws SQLException
    {
        return ps.executeQuery();
    }

    /** An SQL IN-list text that matches no category. */
    public String getMerakiAPCategoryQry()
    {
        return "''";
    }

    public DataObject getInstalledPatchDetailsDO(String status)
    {
        return null;
    }
}
