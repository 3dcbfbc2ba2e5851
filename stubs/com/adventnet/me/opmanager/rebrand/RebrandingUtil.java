// Stand-in for the host's rebranding settings: no rebranding properties here (empty).
package com.adventnet.me.opmanager.rebrand;

import java.util.Properties;

public class RebrandingUtil {
    private static final RebrandingUtil INSTANCE = new RebrandingUtil();

    public static RebrandingUtil getInstance() {
        return INSTANCE;
    }

    public Properties getRebrandProps() {
        return new Properties();
    }

    public void handleFileLevelChanges(java.util.Map<String, Object> settings) {
    }

    public void updateRebrandFile(Properties props) {
    }

    public void doAudit(boolean success) {
    }
}
