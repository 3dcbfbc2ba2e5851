// Stand-in for the host's task audit types.
package com.adventnet.me.opmanager.server.audit;

public class ITOMTaskAuditUtil {
    public static final int DEVICE_MIGRATION = 1;
}
