// Stand-in for the host's NCM cleanup utility: NCM is not installed, so no version is deleted.
package com.adventnet.ncm.util;

import java.util.ArrayList;

public class NCMCleanupUtil {
    private static final NCMCleanupUtil INSTANCE = new NCMCleanupUtil();

    public static NCMCleanupUtil getInstance() {
        return INSTANCE;
    }

    public void deleteVersions(ArrayList<Long> versionIds) {
    }
}
