// Stand-in for the host's custom field download at a probe's fresh start: the host module is absent here; no-op.
package com.adventnet.me.opmanager.server.util;

public class CustomFieldUpdation {
    private static final CustomFieldUpdation INSTANCE = new CustomFieldUpdation();

    public static CustomFieldUpdation getInstance() {
        return INSTANCE;
    }
}
