// Stand-in for the host's UCS credential lookup: the first named credential's details from the CredentialsUtil store as a UCSCredential row.
package com.adventnet.me.opmanager.server.ucs;

import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.persistence.DataObject;

public class UCSDeviceUtil {
    private static final UCSDeviceUtil INSTANCE = new UCSDeviceUtil();

    public static UCSDeviceUtil getInstance() {
        return INSTANCE;
    }

    public DataObject getCredentials(String[] names) throws Exception {
        return CredentialsUtil.getInstance().detailDO("UCSCredential", names[0]);
    }
}
