// Stand-in for the host's on-demand report file handler on central: not present here; no-op.
package com.manageengine.opmanager.server.advancedreports.ondemandreports.central;

import java.util.Properties;

public class ProbeRequestFilesHandler
{
    private static final ProbeRequestFilesHandler INSTANCE = new ProbeRequestFilesHandler();

    public static ProbeRequestFilesHandler getInstance()
    {
        return INSTANCE;
    }

    public void handleProbeRequestFiles(Properties fileProps)
    {
    }

    public void processMessageMapFromProbe(java.util.List messages)
    {
    }
}
