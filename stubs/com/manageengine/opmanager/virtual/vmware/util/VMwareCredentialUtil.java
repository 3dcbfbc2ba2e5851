// Stand-in for the host's VMware credential lookup: reads the CredentialsUtil store.
package com.manageengine.opmanager.virtual.vmware.util;

import com.adventnet.me.opmanager.server.util.CredentialsUtil;

public class VMwareCredentialUtil {
    private static final VMwareCredentialUtil INSTANCE = new VMwareCredentialUtil();

    public static VMwareCredentialUtil getInstance() {
        return INSTANCE;
    }

    public static VMwareCredInfo getVMwareCredInfo(String name) throws Exception {
        return new VMwareCredInfo(CredentialsUtil.getInstance().getDetails(name));
    }
}
