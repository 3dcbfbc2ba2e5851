// Stand-in for the host's NCM system properties: NCM is not installed, so nothing is stored.
package com.adventnet.ncm.util;

import java.util.HashMap;

public class SystemProperties {
    private static final SystemProperties INSTANCE = new SystemProperties();

    public static SystemProperties getInstance() {
        return INSTANCE;
    }

    public void put(String key, String value) {
    }

    public void put(HashMap<String, String> values) {
    }

    public void setCustomColumnNames(String name1, String name2, String name3) {
    }

    public void setTagCustomColumnNames(String name1, String name2, String name3) {
    }
}
