// Stand-in for the host's NCM enterprise utility: NCM is not installed here (no build, not enterprise, not valid).
package com.adventnet.ncm.ncmee;

public class NCMEEUtil
{
    private static final NCMEEUtil INSTANCE = new NCMEEUtil();

    public static NCMEEUtil getInstance()
    {
        return INSTANCE;
    }

    public int getBaseBuildNumber()
    {
        return 0;
    }

    public boolean isEnterpriseEdition()
    {
        return false;
    }

    public boolean isValidInstallation()
    {
        return false;
    }

    public boolean isValidOPMEEInstallation()
    {
        return false;
    }

    public boolean isValidOPMMSPInstallation()
    {
        return false;
    }

    public static boolean isCentralServer()
    {
        return com.adventnet.nms.util.NmsUtil.getServerRole() == 1;
    }

    public static boolean isProbeServer()
    {
        return com.adventnet.nms.util.NmsUtil.getServerRole() == 2;
    }

    public java.util.List<String> getRegionIds()
    {
        return new java.util.ArrayList<>();
    }

    public java.util.List getObjectsForProbe(String probeName, String table, String column)
    {
        return new java.util.ArrayList();
    }

    public java.util.List getUniqueKeys(String table, String column)
    {
        return new java.util.ArrayList();
    }

    public java.util.List getColumnList(com.adventnet.persistence.DataObject dObj, String table, String column)
    {
        return new java.util.ArrayList();
    }

    public void addDeviceToProbeMap(String resourceId, String probeName)
    {
    }

    public void removeDevicesFromProbeMap(Long[] resourceIds)
    {
    }

    public static void removeSyncCallID(long syncId)
    {
    }
}
