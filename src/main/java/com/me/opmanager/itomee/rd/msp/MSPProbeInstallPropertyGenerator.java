/*
 * Fills installer templates for a probe install from an MSPProbeDeploymentRequest and writes the
 * result where the remote installer files are staged. For Windows, generateWindowsProbeISS reads
 * the template the request names from the probe install conf directory. It substitutes the <<...>>
 * tokens with request values and the caller's version, then writes an ISS file under the name the
 * request gives. For Linux, generateLinuxPropertyFile does the same with a fixed template and
 * writes installer.properties. Both methods read the whole template into memory, replace every
 * occurrence of each token, and overwrite any existing output file.
 */
package com.me.opmanager.itomee.rd.msp;

import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentRequest;
import com.me.opmanager.itomee.rd.fw.RemoteInstallPropertyGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class MSPProbeInstallPropertyGenerator implements RemoteInstallPropertyGenerator
{
    String productCode=null;
    /**
     * Written into the <<Language>> token of each Windows ISS file; nothing in this class changes
     * it.
     */
    String language="0409";
    public MSPProbeInstallPropertyGenerator() {

    }

    @Override
    public void generateWindowsProbeISS(RemoteDeploymentRequest rreq, String version) throws Exception
    {
        MSPProbeDeploymentRequest req= (MSPProbeDeploymentRequest) rreq;


        String installDir =req.getInstallCompleteDir();
        String centralUrl = req.getCentralURL();
        String probeName = req.getProbeName();
        String contactName = req.getCustomerName();
        String contactMailId = req.getContactEmail();
        String supportInfo = req.getSupportInfoDetails();
        String templateFileName = req.getWindowsTemplateFileName();
        String issFileName = req.getWindowsISSFileName();
        // The token gets a Windows path rather than the bare key: a key of abc yields
        // C:\Windows\ITOMRemoteExecutor\ProbeInstaller\abc.
        String authenticationKey = "C:\\Windows\\ITOMRemoteExecutor\\ProbeInstaller\\" + req.getAuthKey();
        // Must hold DBType, Authentication and DBParams; a missing entry returns null, and the
        // chained replace below then throws NullPointerException before any file is written.
        Map<String,String> dbServerMap = req.getDatabaseParams();


        Path templatePath = Paths.get(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR, templateFileName).normalize();
        String templateContent;
        try {
            // The template is decoded as UTF-8 and the output is encoded the same way, so
            // non-ASCII names and support text keep their characters.
            templateContent = new String(Files.readAllBytes(templatePath), StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            // Rethrows with the resolved path in the message, so the failure shows which template
            // could not be read; the original exception stays as the cause.
            throw new IOException("Failed to read ISS template: " + templatePath + ", " + ioe.getMessage(), ioe);
        }

        // String.replace swaps every occurrence and throws NullPointerException on a null value,
        // so each request field used here has to be set before this method runs.
        templateContent = templateContent.replace("<<InstallDir>>",installDir);
        // -1 marks an unset port: an HTTP port of -1 gives 8061, while a set value such as 9090 is
        // written as is; the HTTPS token falls back to 8060 the same way.
        templateContent = templateContent.replace("<<httpPort>>",String.valueOf(req.getHttpPort()!=-1?req.getHttpPort():8061)); // NO I18N
        templateContent = templateContent.replace("<<httpsPort>>",String.valueOf(req.getPort()!=-1?req.getPort():8060));

        templateContent = templateContent.replace("<<SupportDetails>>",supportInfo);
        templateContent = templateContent.replace("<<Version>>",version);
        templateContent = templateContent.replace("<<Language>>",language); // NO I18N

        templateContent = templateContent.replace("<<DBType>>", dbServerMap.get("DBType")).replace("<<Authentication>>", dbServerMap.get("Authentication")).replace("<<DBParams>>", dbServerMap.get("DBParams"));
        templateContent = templateContent.replace("<<CentralUrl>>", centralUrl); // NO I18N
        templateContent = templateContent.replace("<<ProbeName>>", probeName); // NO I18N
        templateContent = templateContent.replace("<<ProbeContactName>>", contactName); // NO I18N
        templateContent = templateContent.replace("<<ProbeContactMail>>", contactMailId); // NO I18N
        templateContent = templateContent.replace("<<ProbeAuthKey>>", authenticationKey); // NO I18N


        Path outPath = Paths.get(FileConstants.REMOTE_PROBE_INSTALL_DIR, issFileName);
        try {
            // With no open options given, Files.write creates the file or truncates an existing
            // one, so a later run replaces the previous ISS file of the same name.
            Files.write(outPath, templateContent.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ioe) {
            throw new IOException("Failed to write ISS file: " + outPath + ", " + ioe.getMessage(), ioe);
        }
    }

    private String nullSafe(String value) {
        return value == null ? "ignorecredsopm" : value;
    }
    @Override
    public void generateLinuxPropertyFile(RemoteDeploymentRequest rreq) throws Exception
    {

        MSPProbeDeploymentRequest req= (MSPProbeDeploymentRequest) rreq;
        String productName = "ManageEngine OpManager MSP Probe";; // NO I18N
        String installerName = "OpManager_MSP_Probe";
        String folderName = "OpManager_MSP_Probe";
        String centralUrl = req.getCentralURL();
        String probeName = req.getProbeName();
        String contactName = req.getCustomerName();
        String contactMailId = req.getContactEmail();
        // The token gets the install directory joined with /ManageEngine/ and the key: an install
        // directory of /opt and a key of abc give /opt/ManageEngine/abc.
        String authenticationKey = req.getInstallDir()+"/ManageEngine/"+req.getAuthKey();
        String installDir=  req.getInstallCompleteDir();
        req.getSupportInfo();


        // Paths
        Path templatePath  = Paths.get(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR, "installer_msp_template.properties");
        // The output name is fixed, so each Linux run overwrites the previous installer.properties
        // in the staging directory.
        Path outPath = Paths.get(FileConstants.REMOTE_PROBE_INSTALL_DIR, "installer.properties");

        String template = ""; // will hold the template content
        // read template
        try {
            template = new String(Files.readAllBytes(templatePath), StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            throw new IOException("Failed to read linux installer template: " + templatePath + ", " + ioe.getMessage(), ioe);
        }

        // replacements
        template = template.replace("<<InstallDir>>", installDir); // NO I18N
        template = template.replace("<<httpPort>>", String.valueOf(req.getHttpPort() != -1 ? req.getHttpPort() : 8061)); // NO I18N
        template = template.replace("<<httpsPort>>", String.valueOf(req.getPort() != -1 ? req.getPort() : 8060)); // NO I18N
        // The product name here is a constant, whereas the EE generator picks its name from the
        // central edition flags.
        template = template.replace("<<Product>>", productName); // NO I18N
        template = template.replace("<<CentralUrl>>", centralUrl); // NO I18N
        template = template.replace("<<ProbeName>>", probeName); // NO I18N
        template = template.replace("<<ProbeContactName>>", contactName); // NO I18N
        template = template.replace("<<ProbeContactMail>>", contactMailId); // NO I18N
        template = template.replace("<<ProbeAuthKey>>", authenticationKey); // NO I18N

        // write output
        try {
            Files.write(outPath, template.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ioe) {
            throw new IOException("Failed to write linux installer properties: " + outPath + ", " + ioe.getMessage(), ioe);
        }
    }
}
