/*
 * Holds the MSP probe file names shared by the deployment classes and checks that the install
 * template a request needs is in place. The constructor loads the allowed names and the checksum
 * baseline before validateDeploymentAssets can be called. The deployer creates a new instance each
 * time it starts a deployment.
 */
package com.me.opmanager.itomee.rd.msp;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentRequest;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentValidation;

import java.io.File;

public class MSPProbeDeploymentValidation extends RemoteDeploymentValidation {

    public static final String WIN_MSP_PROBE_X64 = "ManageEngine_OpManager_MSP_Probe_64bit_GA.exe";
    public static final String LIN_MSP_PROBE_X64 = "ManageEngine_OpManager_MSP_Probe_64bit_GA.bin";
    public static final String WIN_MSP_PROBE_TEMPLATE_ISS = "OPMMSPProbe_template.iss";
    public static final String WIN_MSP_PROBE_MSSQL_TEMPLATE_ISS = "OPMMSPProbe_MSSQL_template.iss";
    public static final String WIN_MSP_PROBE_ISS = "OPMMSPProbe.iss";
    public static final String MSP_PROBE_ZIP = "OPMMSPProbe.zip";
    public static final String LIN_INSTALLER_TEMPLATE_ISS = "installer_msp_template.properties";
    public static final String LIN_INSTALLER_ISS = "installer.properties";

    /**
     * Alias of MSP_PROBE_ZIP, since the auth key is the zip's file name.
     */
    public static final String AUTH_KEY_FILE_NAME = MSP_PROBE_ZIP;

    public MSPProbeDeploymentValidation() {
        // Baseline failures are logged inside initBaseline, so construction does not throw for
        // them.
        initAllowedNames();
        initBaseline();
    }

    private void initAllowedNames() {
        allowedFileNames = MSPProbeDeploymentUtil.getAllowedFileNames();
    }

    private void initBaseline() {
        // The cache is loaded first, then each of the five shipped names is checked for a cached
        // checksum. The first exception stops the remaining checks and is logged.
        try {
            loadCheckSumCache();
            validateCheckSumAvailableInCache(WIN_MSP_PROBE_X64);
            validateCheckSumAvailableInCache(LIN_MSP_PROBE_X64);
            validateCheckSumAvailableInCache(WIN_MSP_PROBE_TEMPLATE_ISS);
            validateCheckSumAvailableInCache(WIN_MSP_PROBE_MSSQL_TEMPLATE_ISS);
            validateCheckSumAvailableInCache(LIN_INSTALLER_TEMPLATE_ISS);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("MSPProbeDeploymentValidation: baseline init failed", e);
        }
    }

    @Override
    public boolean validateDeploymentAssets(RemoteDeploymentRequest rreq) {
        MSPProbeDeploymentRequest req = (MSPProbeDeploymentRequest) rreq;
        boolean allOk = true;
        try {
            // Windows requests check the template chosen by database type, and any other OS checks
            // the Linux properties template. Only that template is checked, and any exception
            // yields false.
            if ("windows".equalsIgnoreCase(req.getOs())) {
                File template = new File(
                        FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + req.getWindowsTemplateFileName());
                allOk &= validateFile(template);
            } else {
                File template = new File(
                        FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + LIN_INSTALLER_TEMPLATE_ISS);
                allOk &= validateFile(template);
            }
            return allOk;
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Deployment asset validation failed", e);
            return false;
        }
    }
}
