// Stand-in for the host's licence registration: licence check in force, no licence file validates here.
package com.adventnet.nms.util;

public class RegisterLicenseCMD {
    private static final RegisterLicenseCMD INSTANCE = new RegisterLicenseCMD();

    public static RegisterLicenseCMD getInstance() {
        return INSTANCE;
    }

    public boolean parseAndValidate(String licenseFile) {
        return false;
    }
}
