// Stand-in for the host's Xen credential lookup: reads the CredentialsUtil store.
package com.manageengine.opmanager.virtual.xen.util;

import com.adventnet.me.opmanager.server.util.CredentialsUtil;

public class XenCredentialUtil {
    private static final XenCredentialUtil INSTANCE = new XenCredentialUtil();

    public static XenCredentialUtil getInstance() {
        return INSTANCE;
    }

    public static XenCredInfo getXenCredInfo(String name) throws Exception {
        return new XenCredInfo(CredentialsUtil.getInstance().getDetails(name));
    }
}
