// Stand-in for the host's probe upgrade store: no service pack is kept here.
package com.manageengine.itom.upgrade.standalone;

public class RegionalUpgradeManagerUtil {
    private static final RegionalUpgradeManagerUtil INSTANCE = new RegionalUpgradeManagerUtil();

    public static RegionalUpgradeManagerUtil getInstance() {
        return INSTANCE;
    }

    public String getPPMName(String size) {
        return null;
    }
}
