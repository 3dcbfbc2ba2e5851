// Stand-in for the host's licence checker: a licence update asked for changes nothing; no licence is installed here.
package com.adventnet.nms.util;

public class CheckLicense {
    private static final CheckLicense INSTANCE = new CheckLicense();

    public static CheckLicense getInstance() {
        return INSTANCE;
    }

    public void setLicenseUpdate(boolean update) {
    }
}
