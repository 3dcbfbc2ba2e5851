// Stand-in for the host's NCM REST query utility: keeps the API user name of the current thread.
package com.adventnet.ncm.api;

public class RESTApiQueryUtil
{
    private static final RESTApiQueryUtil INSTANCE = new RESTApiQueryUtil();
    private final ThreadLocal<String> userName = new ThreadLocal<>();

    public static RESTApiQueryUtil getInstance()
    {
        return INSTANCE;
    }

    public void setUserName(String name)
    {
        userName.set(name);
    }

    /** No NCM module here; no-op. */
    public void unManageDevice(Long[] resourceIds)
    {
    }

    public void addSNMPProfile(java.util.Properties props)
    {
    }

    public void updateSNMPProfile(java.util.Properties props, String user, String extra)
    {
    }

    public void deleteSNMPProfile(java.util.Properties props)
    {
    }

    public java.util.List getResourceIds(String table, String column)
    {
        return new java.util.ArrayList();
    }

    public com.adventnet.persistence.DataObject getDataObjectForResourceIds(String table, String column, java.util.List ids)
    {
        return new com.adventnet.persistence.WritableDataObject();
    }

    public com.adventnet.persistence.DataObject getDataObjectForResourceIds(String table, String column, java.util.List ids, boolean withChildren)
    {
        return new com.adventnet.persistence.WritableDataObject();
    }

    public com.adventnet.persistence.DataObject getPersonalityObjectForResourceIds(java.util.List toAdd, java.util.List fromCentral)
    {
        return new com.adventnet.persistence.WritableDataObject();
    }

    public void noNCMLicenseApplied(java.util.List<Long> resourceIds, boolean unmanage, int limit)
    {
    }

    public int deleteDevice(long userId, String devices)
    {
        return 0;
    }

    public void removeDevice(java.util.HashMap<String, Object> map)
    {
    }

    public boolean isDeviceEmpty(com.adventnet.persistence.DataObject dObj)
    {
        return true;
    }

    public void executeSchedule(long[] scheduleIds, String invokedBy)
    {
    }

    public void writeIntoFile(byte[] contents, java.io.File file, boolean useFirstRow)
    {
    }

    public void syncProbeDevicesToCentral()
    {
    }
}
