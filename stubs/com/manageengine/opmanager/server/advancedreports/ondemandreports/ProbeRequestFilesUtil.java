// Stand-in for the host's on-demand report file cleanup: no-op here.
package com.manageengine.opmanager.server.advancedreports.ondemandreports;

import com.me.opmanager.extranet.utils.server.FileHandler;

public class ProbeRequestFilesUtil {
    private static final ProbeRequestFilesUtil INSTANCE = new ProbeRequestFilesUtil();

    public static ProbeRequestFilesUtil getInstance() {
        return INSTANCE;
    }

    public void deleteProbeRequestFilesInStartup(FileHandler zipFile) {
    }
}
