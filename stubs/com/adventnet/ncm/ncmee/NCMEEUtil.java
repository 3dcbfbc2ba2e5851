// Stand-in for the host's NCM enterprise utility: valid when the instance setting "ncm" is on; NCM tables read from the database (a device's probe in NCMDeviceToProbeMapping).
package com.adventnet.ncm.ncmee;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nms.util.InstanceSettings;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NCMEEUtil {
    private static final NCMEEUtil INSTANCE = new NCMEEUtil();

    public static NCMEEUtil getInstance() {
        return INSTANCE;
    }

    public int getBaseBuildNumber() {
        return 0;
    }

    public boolean isEnterpriseEdition() {
        return false;
    }

    public boolean isValidInstallation() {
        return InstanceSettings.flag("ncm");
    }

    public boolean isValidOPMEEInstallation() {
        return false;
    }

    public boolean isValidOPMMSPInstallation() {
        return false;
    }

    public static boolean isCentralServer() {
        return com.adventnet.nms.util.NmsUtil.getServerRole() == 1;
    }

    public static boolean isProbeServer() {
        return com.adventnet.nms.util.NmsUtil.getServerRole() == 2;
    }

    /** The probes registered on this central. */
    public List<String> getRegionIds() throws Exception {
        List<String> names = new ArrayList<>();
        values("select NAME from RegionalServerInfo").forEach(n -> names.add((String) n));
        return names;
    }

    /** The column's values in the rows of the probe's devices: by RESOURCEID, else through the device's config files (FILE_ID) or their versions (VERSION_ID). */
    public List getObjectsForProbe(String probeName, String table, String column) throws Exception {
        String join = has(table, "RESOURCEID") ? " t" : has(table, "FILE_ID")
            ? " t join NCMResourceConfigFile r on r.FILE_ID = t.FILE_ID"
            : " t join NCMVersion v on v.VERSION_ID = t.VERSION_ID join NCMResourceConfigFile r on r.FILE_ID = v.FILE_ID";
        String resource = has(table, "RESOURCEID") ? "t" : "r";
        return values("select t." + column + " from " + table + join + " join NCMDeviceToProbeMapping m on m.RESOURCEID = "
            + resource + ".RESOURCEID where m.PROBE = ?", probeName);
    }

    public List getUniqueKeys(String table, String column) throws Exception {
        return values("select distinct " + column + " from " + table);
    }

    public List getColumnList(com.adventnet.persistence.DataObject dObj, String table, String column) throws Exception {
        List list = new ArrayList();
        for (Iterator it = dObj.getRows(table); it.hasNext();) {
            list.add(((com.adventnet.persistence.Row) it.next()).get(column));
        }
        return list;
    }

    public void addDeviceToProbeMap(String resourceId, String probeName) throws Exception {
        values("insert into NCMDeviceToProbeMapping (RESOURCEID, PROBE) values (?, ?) on conflict (RESOURCEID) do update set PROBE = excluded.PROBE returning PROBE",
            Long.valueOf(resourceId), probeName);
    }

    public void removeDevicesFromProbeMap(Long[] resourceIds) throws Exception {
        for (Long id : resourceIds) {
            values("delete from NCMDeviceToProbeMapping where RESOURCEID = ? returning PROBE", id);
        }
    }

    private static boolean has(String table, String column) throws Exception {
        return MetaDataUtil.getTableDefinitionByName(table).getColumnDefinitionByName(column) != null;
    }

    /** The first column of the statement's result rows. */
    static List values(String sql, Object... params) throws Exception {
        List list = new ArrayList();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(rs.getObject(1));
                }
            }
        }
        return list;
    }

    public static void removeSyncCallID(long syncId) {
    }
}
