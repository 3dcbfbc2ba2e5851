// Stand-in for the host's upgrade-manager logger: a JDK logger.
package com.manageengine.itom.upgrade.standalone;

import java.util.logging.Logger;

public class UpgradeManagerLogger {
    public static Logger getLogger() {
        return Logger.getLogger("UpgradeManager");
    }
}
