// Stand-in for the host's upgrade manager: no upgrade runs here.
package com.manageengine.itom.upgrade.handlers;

public class UpgradeManagerUtil
{
    private static final UpgradeManagerUtil INSTANCE = new UpgradeManagerUtil();

    public static UpgradeManagerUtil getInstance()
    {
        return INSTANCE;
    }

    public void updateFailoverPropertiesCache()
    {
    }

    public void checkAndClearUpgradeStatus(long probeId, String serverMode, String build, boolean force, String remarks)
    {
    }

    public boolean checkAndSendHealthCheckRequestToProbes(long probeId, String serverMode)
    {
        return false;
    }

    public void sendPPMDownloadRequestToProbe(long probeId)
    {
    }

    /** No upgrade data to hand out: no reply object. */
    public com.me.opmanager.extranet.remote.communication.fw.DataObject processPatchVersionRequest(org.w3c.dom.Element request, String patchVersion, com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl update)
    {
        return null;
    }

    public void addUpgradeDetailsToPatchVersionResponse(org.w3c.dom.Element element, String response, String message, String buildNumber, String patchVersion)
    {
    }

    public void triggerSelectiveProbeUpgrade(java.util.Hashtable commTable)
    {
    }

    public boolean isFosService()
    {
        return false;
    }

    public void updateStatus(int status, String messageKey)
    {
    }

    public void deleteFiles(java.io.File dir)
    {
    }

    public void startUpgrade(String ppmName, boolean probe, boolean fos, boolean restart, boolean selective, Object props)
    {
    }
}
