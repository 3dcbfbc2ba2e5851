// Stand-in for the host's Xen utility: no Xen pools here (null).
package com.manageengine.opmanager.virtual.xen.util;

public class XenUtil {
    private static final XenUtil INSTANCE = new XenUtil();

    public static XenUtil getInstance() {
        return INSTANCE;
    }

    public String getXenMaster(long entityId) {
        return null;
    }
}
