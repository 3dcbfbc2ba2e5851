// Stand-in for the host's Nutanix module: no Nutanix cache here; no-op.
package com.manageengine.opmanager.nutanix;

public class NutanixUtil {
    public static void populateCache() {
    }
}
