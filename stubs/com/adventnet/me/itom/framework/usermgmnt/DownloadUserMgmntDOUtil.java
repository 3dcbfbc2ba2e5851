// Stand-in for the host's user-management sync source: no users to resync here (null).
package com.adventnet.me.itom.framework.usermgmnt;

public class DownloadUserMgmntDOUtil {
    private static final DownloadUserMgmntDOUtil INSTANCE = new DownloadUserMgmntDOUtil();

    public static DownloadUserMgmntDOUtil getInstance() {
        return INSTANCE;
    }

    public com.me.opmanager.extranet.remote.communication.fw.DataObject getResyncDOforProbes(String region) {
        return null;
    }
}
