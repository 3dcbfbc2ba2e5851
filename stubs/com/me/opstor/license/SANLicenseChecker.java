// Stand-in for the host's storage licence checker: no storage devices are kept here, so no disk is counted (0).
package com.me.opstor.license;

public class SANLicenseChecker {
    private static final SANLicenseChecker INSTANCE = new SANLicenseChecker();

    public static SANLicenseChecker getInstance() {
        return INSTANCE;
    }

    public int getCountOfAddedDisks() {
        return 0;
    }

    public Long getDiskCountForElementBasedLicense(boolean managedOnly) {
        return 0L;
    }
}
