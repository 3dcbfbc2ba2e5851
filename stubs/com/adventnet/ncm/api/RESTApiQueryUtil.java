// Stand-in for the host's NCM REST query utility: reads NCM rows by id and removes devices (their rows go with NCMResource); nothing reads the API user name, so it is not kept.
package com.adventnet.ncm.api;

public class RESTApiQueryUtil {
    private static final RESTApiQueryUtil INSTANCE = new RESTApiQueryUtil();

    public static RESTApiQueryUtil getInstance() {
        return INSTANCE;
    }

    public void setUserName(String name) {
    }

    /** No NCM module here; no-op. */
    public void unManageDevice(Long[] resourceIds) {
    }

    public void addSNMPProfile(java.util.Properties props) {
    }

    public void updateSNMPProfile(java.util.Properties props, String user, String extra) {
    }

    public void deleteSNMPProfile(java.util.Properties props) {
    }

    /** Every value of the column in the table. */
    public java.util.List getResourceIds(String table, String column) throws Exception {
        com.adventnet.persistence.DataObject rows = com.adventnet.persistence.DataAccess.get(table, (com.adventnet.ds.query.Criteria) null);
        return com.adventnet.ncm.ncmee.NCMEEUtil.getInstance().getColumnList(rows, table, column);
    }

    /** The table's rows whose column value is not among the ids (the rows the other server lacks). */
    public com.adventnet.persistence.DataObject getDataObjectForResourceIds(String table, String column, java.util.List ids) throws Exception {
        return getDataObjectForResourceIds(table, column, ids, false);
    }

    /** The table's rows whose column value is among the ids (included true), else not among them. */
    public com.adventnet.persistence.DataObject getDataObjectForResourceIds(String table, String column, java.util.List ids, boolean included) throws Exception {
        if (ids == null || ids.isEmpty()) {
            return included ? new com.adventnet.persistence.WritableDataObject() : com.adventnet.persistence.DataAccess.get(table, (com.adventnet.ds.query.Criteria) null);
        }
        return com.adventnet.persistence.DataAccess.get(table, new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(table, column), ids.toArray(), included ? 8 : 9));
    }

    public com.adventnet.persistence.DataObject getPersonalityObjectForResourceIds(java.util.List toAdd, java.util.List fromCentral) {
        return new com.adventnet.persistence.WritableDataObject();
    }

    public void noNCMLicenseApplied(java.util.List<Long> resourceIds, boolean unmanage, int limit) {
    }

    public int deleteDevice(long userId, String devices) {
        return 0;
    }

    /** Deletes the devices DEVICE_IDS (Long[]) with their NCM rows. */
    public void removeDevice(java.util.HashMap<String, Object> map) throws Exception {
        Long[] ids = (Long[]) map.get("DEVICE_IDS");
        if (ids != null && ids.length > 0) {
            com.adventnet.persistence.DataAccess.delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("NCMResource", "RESOURCEID"), ids, 8));
        }
    }

    public boolean isDeviceEmpty(com.adventnet.persistence.DataObject dObj) {
        return true;
    }

    public void executeSchedule(long[] scheduleIds, String invokedBy) {
    }

    public void writeIntoFile(byte[] contents, java.io.File file, boolean useFirstRow) {
    }

    public void syncProbeDevicesToCentral() {
    }
}
