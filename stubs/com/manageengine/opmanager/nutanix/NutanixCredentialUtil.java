// Stand-in for the host's Nutanix credential lookup: reads the CredentialsUtil store.
package com.manageengine.opmanager.nutanix;

import com.adventnet.me.opmanager.server.util.CredentialsUtil;

public class NutanixCredentialUtil {
    private static final NutanixCredentialUtil INSTANCE = new NutanixCredentialUtil();

    public static NutanixCredentialUtil getInstance() {
        return INSTANCE;
    }

    public NutanixCredential getNutanixCredential(String name) throws Exception {
        return new NutanixCredential(CredentialsUtil.getInstance().getDetails(name));
    }
}
