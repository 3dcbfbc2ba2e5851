// Stand-in for the host's host-name verification store: rows (module, target) with host address, isMismatch and approved, kept in tables HNVWLModules and HNVWLDetails.
package com.adventnet.me.itom.framework.hnv;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class HNVDBUtil {
    private static final HNVDBUtil INSTANCE = new HNVDBUtil();
    /** The row of a module and target (the statement's last two values). */
    private static final String ROW = " where MODULE_ID = (select MODULE_ID from HNVWLModules where MODULE_NAME = ?) and TARGET_IDENTIFIER = ?";

    public static HNVDBUtil getInstance() {
        return INSTANCE;
    }

    private static int update(String sql, Object... values) {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row as Properties {hostAddress, isMismatch (Boolean), approved (Boolean)}, or null. */
    public Properties getHNVDetails(String module, String target) {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("select HOST_ADDRESS, IS_MISMATCH, APPROVED from HNVWLDetails" + ROW)) {
            ps.setString(1, module);
            ps.setString(2, target);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Properties p = new Properties();
                p.put("hostAddress", rs.getString(1));
                p.put("isMismatch", rs.getBoolean(2));
                p.put("approved", rs.getBoolean(3));
                return p;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the row (replacing the target's row) as not mismatched. */
    public void add(String module, String target, String host, boolean approved) {
        update("insert into HNVWLModules (MODULE_NAME) values (?) on conflict do nothing", module);
        update("insert into HNVWLDetails (MODULE_ID, TARGET_IDENTIFIER, HOST_ADDRESS, IS_MISMATCH, APPROVED) select MODULE_ID, ?, ?, false, ? from HNVWLModules"
            + " where MODULE_NAME = ? on conflict (MODULE_ID, TARGET_IDENTIFIER) do update set HOST_ADDRESS = excluded.HOST_ADDRESS, IS_MISMATCH = false,"
            + " APPROVED = excluded.APPROVED", target, host == null ? "" : host, approved, module);
    }

    public void updateHostAddress(String module, String target, String host) {
        update("update HNVWLDetails set HOST_ADDRESS = ?" + ROW, host == null ? "" : host, module, target);
    }

    public void updateHostAddressAndApproved(String module, String target, String host, boolean approved, String user) {
        update("update HNVWLDetails set HOST_ADDRESS = ?, APPROVED = ?" + ROW, host == null ? "" : host, approved, module, target);
    }

    public void updateIsMismatch(String module, String target, boolean mismatch) {
        update("update HNVWLDetails set IS_MISMATCH = ?" + ROW, mismatch, module, target);
    }

    public void delete(String module, String target) {
        update("delete from HNVWLDetails" + ROW, module, target);
    }

    public void delete(String module) {
        update("delete from HNVWLDetails where MODULE_ID = (select MODULE_ID from HNVWLModules where MODULE_NAME = ?)", module);
    }
}
