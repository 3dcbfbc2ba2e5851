// Stand-in for the host's quick-patch upgrade state: no upgrade has run.
package com.manageengine.itom.upgrade.handlers;

public class QPPMUpgradeUtil {
    private static final QPPMUpgradeUtil INSTANCE = new QPPMUpgradeUtil();

    public static QPPMUpgradeUtil getInstance() {
        return INSTANCE;
    }

    public boolean isCurrentOrLastQPPMUpgradeFailed() {
        return false;
    }
}
