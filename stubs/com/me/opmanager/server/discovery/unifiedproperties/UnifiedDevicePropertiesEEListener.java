// Stand-in for the host's unified device properties sync listener: the host module is absent; nothing registers.
package com.me.opmanager.server.discovery.unifiedproperties;

public class UnifiedDevicePropertiesEEListener {
    private static final UnifiedDevicePropertiesEEListener INSTANCE = new UnifiedDevicePropertiesEEListener();

    public static UnifiedDevicePropertiesEEListener getInstance() {
        return INSTANCE;
    }
}
