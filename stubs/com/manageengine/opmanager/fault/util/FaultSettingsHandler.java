// Stand-in for the host's fault settings: no fault settings are configured here (empty).
package com.manageengine.opmanager.fault.util;

import java.util.Properties;

public class FaultSettingsHandler {
    private static final FaultSettingsHandler INSTANCE = new FaultSettingsHandler();

    public static FaultSettingsHandler getInstance() {
        return INSTANCE;
    }

    public Properties getFaultSettings() {
        return new Properties();
    }

    /** A fault setting flag; none is set here (false). */
    public boolean getBooleanProperty(String key) {
        return Boolean.parseBoolean(getFaultSettings().getProperty(key));
    }
}
