/*
 * Stores one row per reported error in EEErrorEntries, through a single lazily created instance.
 * Any exception from preparing or running the insert is logged and not rethrown, so callers never
 * learn whether the row was written.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;

/**
 * Records errors of the distributed set-up (e.g. ARCHIVE_FAILURE when an archive export cannot
 * write to the shared folder) in table EEErrorEntries.
 */
public class OpmeeDistributionHandler {
    private static OpmeeDistributionHandler handle = null;

    private OpmeeDistributionHandler() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized OpmeeDistributionHandler getInstance() {
        if (handle == null) {
            handle = new OpmeeDistributionHandler();
        }
        return handle;
    }

    public void addErrorEntry(String type, String msg, long time) {
        try (PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("INSERT INTO EEErrorEntries (ERRORTYPE,MESSAGE,ERRORTIME) VALUES (?,?,?)")) {
            ps.setString(1, type);
            ps.setString(2, msg);
            // The time is stored exactly as the caller passes it.
            ps.setLong(3, time);
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to store the error entry " + type + " :: " + msg, e);
        }
    }
}
