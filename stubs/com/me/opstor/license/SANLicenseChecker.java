// Stand-in for the host's storage licence checker: no licence is installed here, so every count is 0 and every licence action refuses.
package com.me.opstor.license;

public class SANLicenseChecker
{
    private static final SANLicenseChecker INSTANCE = new SANLicenseChecker();

    public static SANLicenseChecker getInstance()
    {
        return INSTANCE;
    }

    public int getCountOfAddedDisks()
    {
        return 0;
    }

    public Long getDiskCountForElementBasedLicense(boolean managedOnly)
    {
        return 0L;
    }
}
