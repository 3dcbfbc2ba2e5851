// Stand-in for the host's managed-object DB utility: MOID and row counts read from the database; no licensed device count here (0).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MODBUtil
{
    private static final MODBUtil INSTANCE = new MODBUtil();

    public static MODBUtil getInstance()
    {
        return INSTANCE;
    }

    /** The MOID of the named managed object, -1 if there is none. */
    public long getMoID(String name)
    {
        try
        {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("SELECT MOID FROM ManagedObject WHERE NAME=?");
            ps.setString(1, name);
            try (ResultSet rs = NmsUtil.relapi.executeQuery(ps))
            {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /** Rows of a table named by the caller (a fixed host table name). */
    public int getRowsCount(String table)
    {
        try (ResultSet rs = NmsUtil.relapi.query("SELECT COUNT(*) FROM " + table))
        {
            return rs.next() ? rs.getInt(1) : 0;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public int getAvailableDeviceCount()
    {
        return 0;
    }
}
