// Stand-in for the host's patch-verifier download: no verifiers can be fetched here.
package com.adventnet.me.itom.framework.enterprise;

public class EEPatchVerificationUtil {
    private static final EEPatchVerificationUtil INSTANCE = new EEPatchVerificationUtil();

    public static EEPatchVerificationUtil getInstance() {
        return INSTANCE;
    }

    public boolean downloadPatchVerifiers(int type, String ppmPath) {
        return false;
    }
}
