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
}
