// Stand-in for the host's licence reader: no licence is installed here, so every count is 0 and every licence action refuses (no licence type, no module present).
package com.adventnet.tools.prevalent;

public class Wield {
    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    public String getLicenseTypeString() {
        return null;
    }

    public boolean isModulePresent(String module) {
        return false;
    }
}
