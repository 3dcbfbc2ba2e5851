// Stand-in for the host's NCM server utility: closes data sets and connections; no schedule names are known.
package com.adventnet.ncm.util;

import com.adventnet.ds.query.DataSet;
import java.sql.Connection;

public class NCMServerUtil {
    public static void closeDataSet(DataSet ds) {
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception e) {
        }
    }

    public static void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
        }
    }

    public static String getScheduleName(Long scheduleId) {
        return null;
    }
}
