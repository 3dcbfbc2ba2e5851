/*
 * Holds the probe installer and template file names used by ProbeDeploymentUtil, and performs the
 * probe-specific checks for a deployment request. Construction first installs the full
 * allowed-name list and then builds a checksum baseline from the inherited cache, checking that
 * the active central type's files have entries. validateDeploymentAssets then checks the single
 * template that the request's OS needs: the .iss template for Windows, and
 * installer_template.properties for anything else.
 */
package com.me.opmanager.itomee.rd.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentRequest;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentValidation;

import java.io.File;

public class ProbeDeploymentValidation extends RemoteDeploymentValidation {

    // Probe installer file names
    public static final String WIN_OPM_PROBE_X64             = "ManageEngine_OpManager_Probe_64bit_GA.exe";
    public static final String WIN_OPM_PLUS_PROBE_X64        = "ManageEngine_OpManager_Nexus_Probe_64bit_GA.exe";
    public static final String WIN_NCM_PROBE_X64             = "ManageEngine_NCM_Probe_64bit_GA.exe";
    public static final String LIN_OPM_PROBE_X64             = "ManageEngine_OpManager_Probe_64bit_GA.bin";
    public static final String LIN_OPM_PROBE_ARM64           = "ManageEngine_OpManager_Probe_ARM_64bit_GA.bin";
    public static final String LIN_OPM_PLUS_PROBE_X64        = "ManageEngine_OpManager_Nexus_Probe_64bit_GA.bin";
    public static final String LIN_OPM_PLUS_PROBE_ARM64      = "ManageEngine_OpManager_Plus_Probe_ARM_64bit_GA.bin";
    public static final String LIN_NCM_PROBE_X64             = "ManageEngine_NCM_Probe_64bit_GA.bin";
    public static final String LIN_NCM_PROBE_ARM64           = "ManageEngine_NCM_Probe_ARM_64bit_GA.bin";


    // Probe installer template (.iss) file names
    public static final String WIN_OPM_PROBE_TEMPLATE_ISS         = "OPMProbe_template.iss";
    public static final String WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS   = "OPMProbe_MSSQL_template.iss";
    public static final String WIN_OPM_PLUS_PROBE_TEMPLATE_ISS    = "OPMNexusProbe_template.iss";
    public static final String WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS  = "OPMNexusProbe_MSSQL_template.iss";
    public static final String WIN_NCM_PROBE_TEMPLATE_ISS         = "NCMProbe_template.iss";
    public static final String WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS   = "NCMProbe_MSSQL_template.iss";

    // Generated ISS file names
    public static final String WIN_OPM_PROBE_ISS          = "OPMProbe.iss";
    public static final String WIN_OPM_PLUS_PROBE_ISS     = "OPMNexusProbe.iss";
    public static final String WIN_NCM_PROBE_ISS          = "NCMProbe.iss";

    /**
     * The allowed names are assigned before the baseline is built, in the same constructor, so
     * both are in place before any validate call on the instance.
     */
    public ProbeDeploymentValidation() {
        initAllowedNames();
        initBaseline();
    }

    private void initAllowedNames() {
        this.allowedFileNames = ProbeDeploymentUtil.getAllowedFileNames();
    }

    /**
     * Here isOPMCentral is tested before isOPMPlusCentral, so when both flags are set only the OPM
     * files are checked. Any failure is logged and the object is still created.
     */
    private void initBaseline() {
        try {
            loadCheckSumCache();

            if (NmsUtil.isOPMCentral) {
                validateCheckSumAvailableInCache(WIN_OPM_PROBE_X64);
                validateCheckSumAvailableInCache(LIN_OPM_PROBE_X64);
                validateCheckSumAvailableInCache(LIN_OPM_PROBE_ARM64);
                validateCheckSumAvailableInCache(WIN_OPM_PROBE_TEMPLATE_ISS);
                validateCheckSumAvailableInCache(WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS);
            }
            else if (NmsUtil.isOPMPlusCentral) {
                validateCheckSumAvailableInCache(WIN_OPM_PLUS_PROBE_X64);
                validateCheckSumAvailableInCache(LIN_OPM_PLUS_PROBE_X64);
                validateCheckSumAvailableInCache(WIN_OPM_PLUS_PROBE_TEMPLATE_ISS);
                validateCheckSumAvailableInCache(WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS);
            }
            else if (NmsUtil.isNCMCentral) {
                validateCheckSumAvailableInCache(WIN_NCM_PROBE_X64);
                validateCheckSumAvailableInCache(LIN_NCM_PROBE_X64);
                validateCheckSumAvailableInCache(WIN_NCM_PROBE_TEMPLATE_ISS);
                validateCheckSumAvailableInCache(WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS);
            }
        } catch (final Exception e) {
            OpManagerLogger.DISTERR.fail("ProbeDeploymentValidation: baseline init failed", e);
        }
    }

    private void checkAndDeleteFileOnStartup(String fileName) {
        File f = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + fileName);
        if (f.exists()) {
            if (!f.delete()) {
                f.deleteOnExit();
            }
        }
    }

    @Override
    public boolean validateDeploymentAssets(RemoteDeploymentRequest rreq) {
        // The cast happens outside the try, so a request that is not a ProbeDeploymentRequest
        // throws ClassCastException instead of returning false.
        ProbeDeploymentRequest req = (ProbeDeploymentRequest) rreq;
        boolean allOk = true;
        try {
            // Only "windows" (any case) takes the .iss template path. Any other value, including
            // null, checks installer_template.properties instead.
            if ("windows".equalsIgnoreCase(req.getOs())) {
                // validate ISS template file
                File template = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + req.getWindowsTemplateFileName());
                allOk &= validateFile(template);
            } else {
                // validate installer template properties
                File template = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "installer_template.properties");
                allOk &= validateFile(template);
            }
            // Exactly one file is checked per request, so allOk is simply that file's validation
            // result.
            return allOk;
        } catch (final Exception e) {
            OpManagerLogger.DISTERR.fail("Deployment asset validation failed", e);
            // Any exception during validation counts as a failed check and is logged, not thrown.
            return false;
        }
    }
}
