// Stand-in for the host's user management download at a probe's fresh start: the host module is absent here; no-op.
package com.adventnet.me.itom.framework.usermgmnt;

public class DownloadUserMgmntDOAtStartup {
    private static final DownloadUserMgmntDOAtStartup INSTANCE = new DownloadUserMgmntDOAtStartup();

    public static DownloadUserMgmntDOAtStartup getInstance() {
        return INSTANCE;
    }
}
