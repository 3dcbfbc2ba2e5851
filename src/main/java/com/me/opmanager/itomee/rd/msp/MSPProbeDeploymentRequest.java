/*
 * Describes one MSP probe install. It derives installer and directory names from the OS, splits
 * the central server URL into protocol, host and port, and builds an encrypted string of file
 * names and checksums. The constructor defers to the probe request superclass, then fills in the
 * installer names, a default central URL when none is given, and the parsed URL parts. The auth
 * zip path defined here is the one the deployer passes to generateProbeZip.
 */
package com.me.opmanager.itomee.rd.msp;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.FileConstants;
import com.manageengine.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentValidation;
import com.me.opmanager.itomee.rd.noc.ProbeDeploymentRequest;

import java.io.File;
import java.util.HashMap;

public class MSPProbeDeploymentRequest extends ProbeDeploymentRequest {

    protected String centralProtocol;
    protected String centralServer;
    protected String centralPort;

    public MSPProbeDeploymentRequest(String os, String architecture, String probeName, String probeDisplayName,
            String customerName, String contactEmail, String probeServerName, String probeServerUserName,
            String probeServerPassword, String installDir, String centralUrl) throws Exception {
        super(os, architecture, probeName, customerName, contactEmail, probeServerName, probeServerUserName,
                probeServerPassword, -1, installDir, centralUrl);

        // Called after super because it reads the inherited os and architecture fields.
        initMSPInstallerFiles();

        // A null or whitespace-only centralUrl falls back to the default URL before parsing.
        if (centralUrl == null || centralUrl.trim().isEmpty()) {
            this.centralURL = MSPProbeDeploymentUtil.getDefaultCentralURL();
        }

        HashMap<String, String> urlParts = MSPProbeDeploymentUtil.parseCentralURL(this.centralURL);
        // The display name is not passed to super, so it is stored here.
        this.probeDisplayName = probeDisplayName;
        this.centralProtocol = urlParts.get("protocol");
        this.centralServer = urlParts.get("centralServer");
        this.centralPort = urlParts.get("port");
    }

    public String getCentralProtocol() {
        return this.centralProtocol;
    }

    public String getCentralServer() {
        return this.centralServer;
    }

    public String getCentralPort() {
        return this.centralPort;
    }

    @Override
    public String getAuthKey() {
        return this.authKey;
    }

    @Override
    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    private void initMSPInstallerFiles() {
        this.probeDirName = MSPProbeDeploymentUtil.getDefaultProductDirName();
        // Any OS other than windows (case-insensitive), including null, gets the Linux installer
        // name.
        if ("windows".equalsIgnoreCase(this.os)) {
            this.probeInstallerName = MSPProbeDeploymentUtil.getWindowsInstallerFileName(this.architecture);
        } else {
            this.probeInstallerName = MSPProbeDeploymentUtil.getLinuxInstallerFileName(this.architecture);
        }
    }

    @Override
    public void setInstallDir(String installDir) {
        // A non-null path is trimmed and loses one trailing slash or backslash. It is then split
        // so that installCompleteDir ends with the product path and installDir is its parent. On
        // Linux, '/opt/' gives installDir '/opt' and installCompleteDir '/opt' plus
        // getDefaultLinuxProductPath(), and passing that combined path back in yields the same
        // pair.
        if (installDir != null) {
            this.installDir = installDir.trim();
            if (this.installDir.endsWith("/") || this.installDir.endsWith("\\")) {
                this.installDir = this.installDir.substring(0, this.installDir.length() - 1);
            }
            if ("windows".equalsIgnoreCase(this.os)) {
                if (!this.installDir.endsWith(MSPProbeDeploymentUtil.getDefaultWindowsProductPath())) {
                    this.installCompleteDir = this.installDir + MSPProbeDeploymentUtil.getDefaultWindowsProductPath();
                } else {
                    this.installCompleteDir = this.installDir;
                    // indexOf finds the first occurrence of the product path, so installDir
                    // becomes everything before it.
                    this.installDir = this.installCompleteDir
                            .substring(0, this.installCompleteDir.indexOf(MSPProbeDeploymentUtil.getDefaultWindowsProductPath()));
                }
            } else {
                if (!this.installDir.endsWith(MSPProbeDeploymentUtil.getDefaultLinuxProductPath())) {
                    this.installCompleteDir = this.installDir + MSPProbeDeploymentUtil.getDefaultLinuxProductPath();
                } else {
                    this.installCompleteDir = this.installDir;
                    this.installDir = this.installCompleteDir
                            .substring(0, this.installCompleteDir.indexOf(MSPProbeDeploymentUtil.getDefaultLinuxProductPath()));
                }
            }
        } else {
            // A null path selects the OS default home path and full install directory.
            if ("windows".equalsIgnoreCase(this.os)) {
                this.installDir = MSPProbeDeploymentUtil.getDefaultWindowsHomePath();
                this.installCompleteDir = MSPProbeDeploymentUtil.getDefaultWindowsDirectory();
            } else {
                this.installDir = MSPProbeDeploymentUtil.getDefaultLinuxHomePath();
                this.installCompleteDir = MSPProbeDeploymentUtil.getDefaultLinuxDirectory();
            }
        }
    }

    @Override
    public String getWindowsTemplateFileName() {
        // dbType must be non-null. The value pgsql selects the standard template, and any other
        // value selects the MSSQL one.
        if (this.dbType.equals("pgsql")) {
            return MSPProbeDeploymentValidation.WIN_MSP_PROBE_TEMPLATE_ISS;
        }
        return MSPProbeDeploymentValidation.WIN_MSP_PROBE_MSSQL_TEMPLATE_ISS;
    }

    @Override
    public String getWindowsISSFileName() {
        return MSPProbeDeploymentValidation.WIN_MSP_PROBE_ISS;
    }

    @Override
    public String getDefaultInstallURL() {
        // Returns null without an OS or architecture. Linux (any case) gets the .bin download and
        // every other OS the .exe, with the current build number as a path segment. Architecture
        // does not change the result.
        if (this.os == null || this.architecture == null) {
            return null;
        }
        if (this.os.equalsIgnoreCase("linux")) {
            return "https://archives.example/opmanager-msp/"
                    + OpManagerUtil.getInstance().getBuildNumber()
                    + "/ManageEngine_OpManager_MSP_Probe_64bit_GA.bin";
        }
        return "https://archives.example/opmanager-msp/"
                + OpManagerUtil.getInstance().getBuildNumber()
                + "/ManageEngine_OpManager_MSP_Probe_64bit_GA.exe";
    }

    @Override
    public String getAdditionalParams(RemoteDeploymentValidation validator) throws Exception {
        // Builds '-f1 exe -ck1 sum -f2 iss -ck2 sum -f3 zip -ck3 sum' and returns it
        // AES-encrypted. The installer checksum comes from the validator's cache and is
        // lowercased. The ISS and auth zip checksums are computed from the files on disk at call
        // time.
        String exeFileName = "-f1 "
                + MSPProbeDeploymentUtil.getWindowsInstallerFileName(this.architecture);
        String exeCheckSum = " -ck1 "
                + validator.getChecksumFromCache(
                        MSPProbeDeploymentUtil.getWindowsInstallerFileName(this.architecture));
        exeCheckSum = exeCheckSum.toLowerCase();

        String issFileName = " -f2 " + getWindowsISSFileName();
        String issCheckSum = " -ck2 "
                + MSPProbeDeploymentUtil.computeChecksum(new File(getWindowsISSFilePath()));

        String authZipFileName = " -f3 " + MSPProbeDeploymentValidation.MSP_PROBE_ZIP;
        String authZipCheckSum = " -ck3 "
                + MSPProbeDeploymentUtil.computeChecksum(new File(getAuthZipPath()));

        AgentUtil.getInstance();
        return AgentUtil.getAESEncryptStr(exeFileName + exeCheckSum
                + issFileName + issCheckSum
                + authZipFileName + authZipCheckSum);
    }

    public String getAuthZipPath() {
        // This is the path the deployer hands to generateProbeZip, so the -ck3 checksum covers the
        // zip produced there.
        return FileConstants.REMOTE_PROBE_INSTALL_DIR + MSPProbeDeploymentValidation.MSP_PROBE_ZIP;
    }

    @Override
    public String getActionCode() {
        return "3652003";
    }
}
