// Stand-in for the host's upgrade manager: no upgrade runs here.
package com.manageengine.itom.upgrade.handlers;

public class UpgradeManagerUtil {
    private static final UpgradeManagerUtil INSTANCE = new UpgradeManagerUtil();

    public static UpgradeManagerUtil getInstance() {
        return INSTANCE;
    }

    public void updateFailoverPropertiesCache() {
    }

    public void checkAndClearUpgradeStatus(long probeId, String serverMode, String build, boolean force, String remarks) {
    }

    public boolean checkAndSendHealthCheckRequestToProbes(long probeId, String serverMode) {
        return false;
    }

    public void sendPPMDownloadRequestToProbe(long probeId) {
    }

    /**
     * The central's patch version response to a probe's request (Root/Element with the probe's
     * "build"): SUCCESS for the central's build, NEEDPATCH for an older probe, UNKNOWN for a newer
     * one. No upgrade is served here.
     */
    public com.me.opmanager.extranet.remote.communication.fw.DataObject processPatchVersionRequest(org.w3c.dom.Element request, String patchVersion, com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl update) {
        org.w3c.dom.Element elem = "Root".equals(request.getTagName()) ? com.me.opmanager.extranet.utils.common.XmlParseUtil.getFirstChild(request) : request;
        String central = com.me.opmanager.extranet.utils.server.NmsWrapperUtil.getBuildNumber();
        String response = "UNKNOWN";
        try {
            int diff = Integer.compare(Integer.parseInt(elem.getAttribute("build").trim()), Integer.parseInt(central.trim()));
            response = diff == 0 ? "SUCCESS" : diff < 0 ? "NEEDPATCH" : "UNKNOWN";
        } catch (RuntimeException e) {
            // an unreadable build stays UNKNOWN
        }
        return com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler.getInstance().sendPatchVersionResponse(response, "Patch version checked against the central build " + central);
    }

    public void addUpgradeDetailsToPatchVersionResponse(org.w3c.dom.Element element, String response, String message, String buildNumber, String patchVersion) {
    }

    public void triggerSelectiveProbeUpgrade(java.util.Hashtable commTable) {
    }

    public boolean isFosService() {
        return false;
    }

    public void updateStatus(int status, String messageKey) {
    }

    public void deleteFiles(java.io.File dir) {
    }

    public void startUpgrade(String ppmName, boolean probe, boolean fos, boolean restart, boolean selective, Object props) {
    }
}
