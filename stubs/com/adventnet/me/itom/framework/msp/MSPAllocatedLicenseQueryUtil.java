// Stand-in for the host's MSP licence allocation counters: no MSP licence is installed here, so nothing is counted.
package com.adventnet.me.itom.framework.msp;

public class MSPAllocatedLicenseQueryUtil {
    private static final MSPAllocatedLicenseQueryUtil INSTANCE = new MSPAllocatedLicenseQueryUtil();

    public static MSPAllocatedLicenseQueryUtil getInstance() {
        return INSTANCE;
    }

    public void handleBulkDelete(String requestID, String[] devices) {
    }

    public void checkAndUpdateElementCount(String requestID, long siteID, String type, String category, int change) {
    }
}
