// Stand-in for the host's failed-poll utility: the device of a poll is the AGENT of its PolledData row.
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class FailedPDUtil {
    private static final FailedPDUtil INSTANCE = new FailedPDUtil();

    public static FailedPDUtil getInstance() {
        return INSTANCE;
    }

    public String getDeviceMoName(Long pollID) throws Exception {
        PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("SELECT AGENT FROM PolledData WHERE ID=?");
        ps.setObject(1, pollID);
        try (ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
