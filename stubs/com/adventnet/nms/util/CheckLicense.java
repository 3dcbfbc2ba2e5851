// Stand-in for the host's licence checker: only records that a licence update was asked for; no licence is installed here.
package com.adventnet.nms.util;

public class CheckLicense
{
    private static final CheckLicense INSTANCE = new CheckLicense();
    private volatile boolean licenseUpdate;

    public static CheckLicense getInstance()
    {
        return INSTANCE;
    }

    public void setLicenseUpdate(boolean update)
    {
        licenseUpdate = update;
    }
}
