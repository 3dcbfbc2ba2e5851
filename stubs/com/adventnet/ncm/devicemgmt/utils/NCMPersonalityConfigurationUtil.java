// Stand-in for the host's NCM personality utility: names are kept as they are.
package com.adventnet.ncm.devicemgmt.utils;

public class NCMPersonalityConfigurationUtil {
    public static String renamePersonalityIfNeeded(String personalityName) {
        return personalityName;
    }
}
