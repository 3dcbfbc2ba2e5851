// Stand-in for the host's licence framework: no licence is installed here, so every count is 0 and every licence action refuses (allowed "0", available 0).
package com.me.opmanager.server.license;

public class LicenseFrameWorkAPI
{
    private static final LicenseFrameWorkAPI INSTANCE = new LicenseFrameWorkAPI();

    public static LicenseFrameWorkAPI getInstance()
    {
        return INSTANCE;
    }

    public int getAvailableModuleCount(int module)
    {
        return 0;
    }

    public String getAllowedModuleCountAsString(int module)
    {
        return "0";
    }

    public void loadAvailableCountCache()
    {
    }

    public void loadLicenseObj()
    {
    }
}
