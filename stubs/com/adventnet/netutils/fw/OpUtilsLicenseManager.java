// Stand-in for the host's IP/switch-port licence manager: no licence is installed here, so every licence action refuses; managed addresses and ports are the totals of the IPAM subnets and switch-port configurations.
package com.adventnet.netutils.fw;

import com.adventnet.nms.util.NmsUtil;
import java.sql.ResultSet;

public class OpUtilsLicenseManager {
    public static String getManagedIPsCount() {
        return total("IPAMSummary");
    }

    public static String getManagedPortsCount() {
        return total("SPMSummary");
    }

    /** The sum of a summary table's TOTAL column (a fixed host table name). */
    private static String total(String table) {
        try (ResultSet rs = NmsUtil.relapi.query("SELECT COALESCE(SUM(TOTAL), 0) FROM " + table)) {
            return rs.next() ? rs.getString(1) : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    public static void updateDDILicenseStatusInAllSessions() {
    }
}
