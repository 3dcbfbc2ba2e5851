// Stand-in for the host's upgrade-manager paths, under the product home.
package com.manageengine.itom.upgrade.standalone;

import com.adventnet.nms.util.InstanceSettings;

import java.io.File;

public class UpgradeManagerConstants {
    public static final String UM_DIR = InstanceSettings.home() + "UpgradeManager";
    public static final String UM_UPGRADE_FAILED = UM_DIR + File.separator + "upgrade_failed.txt";
}
