// Stand-in for the host's query helper: the first column of the first row of the given SQL as a long (-1 when there is none).
package com.manageengine.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;
import java.sql.ResultSet;

public class DBQueryUtil {
    public static long getDataAsLong(String sql) {
        try (ResultSet rs = NmsUtil.relapi.query(sql)) {
            return rs.next() ? rs.getLong(1) : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
