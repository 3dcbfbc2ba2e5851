// Stand-in for the host's shared-folder checker: no network share is used, so it is never disconnected.
package com.adventnet.me.itom.framework.fos;

public class SharedFolderConnectionChecker {
    public static boolean isNetworkShareDisconnected() {
        return false;
    }

    /** No network share is used here, so there is nothing to watch. */
    public void startSharedFolderCheckerThread() {
    }
}
