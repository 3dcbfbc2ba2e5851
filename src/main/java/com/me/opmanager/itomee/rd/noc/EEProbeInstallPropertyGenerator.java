/*
 * Fills probe installer templates from a ProbeDeploymentRequest, writing either a Windows ISS file
 * or the Linux installer.properties into the probe install staging directory. Both methods read
 * the whole template as UTF-8, replace each <<...>> token everywhere it occurs, and overwrite the
 * output file. They add proxy settings only when the request carries both a proxy host and a port.
 * The Linux output also names the product after whichever NmsUtil central edition flag is set. The
 * auth key inserted is the one stored on the request, so key generation has to run before either
 * method.
 */
package com.me.opmanager.itomee.rd.noc;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentRequest;
import com.me.opmanager.itomee.rd.fw.RemoteInstallPropertyGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class EEProbeInstallPropertyGenerator implements RemoteInstallPropertyGenerator
{
    String productCode=null;
    /**
     * Written into the <<Language>> token of each Windows ISS file; nothing in this class changes
     * it.
     */
    String language="0409";
    public EEProbeInstallPropertyGenerator() {

    }

    @Override
    public void generateWindowsProbeISS(RemoteDeploymentRequest rreq, String version) throws Exception
    {
        ProbeDeploymentRequest req= (ProbeDeploymentRequest) rreq;


        String installDir =req.getInstallCompleteDir();
        String centralUrl = req.getCentralURL();
        String probeName = req.getProbeName();
        String contactName = req.getCustomerName();
        String contactMailId = req.getContactEmail();
        String supportInfo = req.getSupportInfoDetails();
        // Inserted bare; a null key makes the replace on <<ProbeAuthKey>> throw
        // NullPointerException.
        String authenticationKey = req.getAuthKey();
        String templateFileName = req.getWindowsTemplateFileName();
        String issFileName = req.getWindowsISSFileName();
        Map<String,String> proxy = req.getProxy();
        // Must hold DBType, Authentication and DBParams; a missing entry makes the chained replace
        // below throw NullPointerException.
        Map<String,String> dbServerMap = req.getDatabaseParams();


        // The file name comes from the request; normalize() only collapses . and .. segments in
        // the joined path.
        Path templatePath = Paths.get(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR, templateFileName).normalize();
        String templateContent;
        try {
            templateContent = new String(Files.readAllBytes(templatePath), StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            throw new IOException("Failed to read ISS template: " + templatePath + ", " + ioe.getMessage(), ioe);
        }

        templateContent = templateContent.replace("<<InstallDir>>",installDir);
        // -1 means unset: an HTTP port of -1 becomes 8061 and an HTTPS port of -1 becomes 8060,
        // while other values are written unchanged.
        templateContent = templateContent.replace("<<httpPort>>",String.valueOf(req.getHttpPort()!=-1?req.getHttpPort():8061)); // NO I18N
        templateContent = templateContent.replace("<<httpsPort>>",String.valueOf(req.getPort()!=-1?req.getPort():8060));

        templateContent = templateContent.replace("<<SupportDetails>>",supportInfo);
        templateContent = templateContent.replace("<<Version>>",version);
        templateContent = templateContent.replace("<<Language>>",language); // NO I18N
        // Proxy values are used only when host and port are both non-null and non-empty; a host
        // without a port falls to the else branch, as if no proxy were given.
        if (proxy != null && !proxy.isEmpty()
                && proxy.get("proxyHost") != null && !proxy.get("proxyHost").isEmpty()
                && proxy.get("proxyPort") != null && !proxy.get("proxyPort").isEmpty()) {
            templateContent = templateContent.replace("<<ProxyName>>", proxy.get("proxyHost"));       // NO I18N
            templateContent = templateContent.replace("<<ProxyPort>>", proxy.get("proxyPort"));     // NO I18N
            // A missing proxy user or password is written as the literal ignorecredsopm, so the
            // token never stays in the file.
            templateContent = templateContent.replace("<<ProxyUserName>>", nullSafe(proxy.get("proxyUser"))); // NO I18N
            templateContent = templateContent.replace("<<ProxyPassword>>", nullSafe(proxy.get("proxyPassword")));   // NO I18N
            templateContent = templateContent.replace("<<ProxyCheck>>", "unchecked");        } else {
            // With no usable proxy, each proxy token becomes the three characters ' ' and
            // ProxyCheck becomes checked, the opposite of the unchecked set above.
            templateContent = templateContent.replace("<<ProxyName>>", "' '");       // NO I18N
            templateContent = templateContent.replace("<<ProxyPort>>", "' '");              // NO I18N
            templateContent = templateContent.replace("<<ProxyUserName>>", "' '");          // NO I18N
            templateContent = templateContent.replace("<<ProxyPassword>>", "' '");          // NO I18N
            templateContent = templateContent.replace("<<ProxyCheck>>","checked"); // NO I18N
        }
        // The database tokens are filled after the proxy tokens; a null map value here throws
        // NullPointerException.
        templateContent = templateContent.replace("<<DBType>>", dbServerMap.get("DBType")).replace("<<Authentication>>", dbServerMap.get("Authentication")).replace("<<DBParams>>", dbServerMap.get("DBParams"));
        templateContent = templateContent.replace("<<CentralUrl>>", centralUrl); // NO I18N
        templateContent = templateContent.replace("<<ProbeName>>", probeName); // NO I18N
        templateContent = templateContent.replace("<<ProbeContactName>>", contactName); // NO I18N
        templateContent = templateContent.replace("<<ProbeContactMail>>", contactMailId); // NO I18N
        templateContent = templateContent.replace("<<ProbeAuthKey>>", authenticationKey); // NO I18N


        Path outPath = Paths.get(FileConstants.REMOTE_PROBE_INSTALL_DIR, issFileName);
        try {
            Files.write(outPath, templateContent.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ioe) {
            throw new IOException("Failed to write ISS file: " + outPath + ", " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Only the Windows path uses this default; the Linux proxy block writes an empty string for a
     * missing user or password instead.
     */
    private String nullSafe(String value) {
        return value == null ? "ignorecredsopm" : value;
    }
    @Override
    public void generateLinuxPropertyFile(RemoteDeploymentRequest rreq) throws Exception
    {

        ProbeDeploymentRequest req= (ProbeDeploymentRequest) rreq;


        String authenticationKey = req.getAuthKey();
        String installDir =  req.getInstallCompleteDir();
        String centralUrl = req.getCentralURL();
        String probeName = req.getProbeName();
        String contactName = req.getCustomerName();
        String contactMailId = req.getContactEmail();
        req.getSupportInfo();
        Map<String,String> proxy = req.getProxy();

        // Paths
        Path templatePath = Paths.get(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR, "installer_template.properties");
        // Always installer.properties, the name EEProbeDeployer uploads and passes to the
        // installer with -f.
        Path outPath      = Paths.get(FileConstants.REMOTE_PROBE_INSTALL_DIR,       "installer.properties");


        String template = "";

        String installerName = "";
        String folderName = "";

        try {
            template = new String(Files.readAllBytes(templatePath), StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            throw new IOException(
                    "Failed to read linux installer template: " + templatePath + ", " + ioe.getMessage(), ioe);
        }


        String productName = "";

        // The flags are tested in this order and the first one set wins; if none is set,
        // productName stays empty and <<Product>> is replaced with nothing.
        if(NmsUtil.isOPMPlusCentral)
        {
            productName = "ManageEngine OpManager Nexus Probe";
            installerName = "OpManager_Nexus_Probe";
            folderName = "OpManagerNexus_Probe";

        }

        else if(NmsUtil.isOPMCentral)
        {
            productName = "ManageEngine OpManager Probe";; // NO I18N
            installerName = "OpManager_Probe";
            folderName = "OpManagerProbe";
        }

        else if(NmsUtil.isNCMCentral)
        {
            productName = "ManageEngine NCM Probe";; // NO I18N
            installerName = "NCM_Probe";
            folderName = "NCM_Probe";
        }

        // replacements
        template = template.replace("<<InstallDir>>", installDir); // NO I18N
        template = template.replace("<<httpPort>>",String.valueOf(req.getHttpPort()!=-1?req.getHttpPort():8061)); // NO I18N
        template = template.replace("<<httpsPort>>",String.valueOf(req.getPort()!=-1?req.getPort():8060));
        template = template.replace("<<Product>>", productName); // NO I18N


        String proxyBlock;

        if (proxy!=null && !proxy.isEmpty()
                && proxy.get("proxyHost") != null && !proxy.get("proxyHost").isEmpty()
                && proxy.get("proxyPort") != null && !proxy.get("proxyPort").isEmpty()) {

            String host = proxy.get("proxyHost");
            String port = proxy.get("proxyPort");

            // A missing user or password becomes an empty value inside the quotes rather than
            // being left out.
            String user = proxy.get("proxyUser") != null
                    ? proxy.get("proxyUser") : "";

            String pass = proxy.get("proxyPassword") != null
                    ? proxy.get("proxyPassword") : "";

            // Each value is wrapped in backslash-escaped quotes, so the file holds \" around it:
            // host proxy.local with port 3128 gives PROXY_HOST=\"proxy.local\" and
            // PROXY_PORT=\"3128\" on separate lines after USER_INPUT_CONSOLE_RESULTS=\"y\".
            proxyBlock =
                    "USER_INPUT_CONSOLE_RESULTS=\\\"y\\\"\n" +
                            "PROXY_HOST=\\\"" + host + "\\\"\n" +
                            "PROXY_PORT=\\\"" + port + "\\\"\n" +
                            "PROXY_USER_NAME=\\\"" + user + "\\\"\n" +
                            "PROXY_PASS_WORD=\\\"" + pass + "\\\"";

        } else {
            // Without a usable proxy, only the flag line with n is inserted.
            proxyBlock = "USER_INPUT_CONSOLE_RESULTS=\\\"n\\\"";
        }

        // When a proxy is set, the block spans several lines, so each setting lands on its own
        // line starting where the placeholder sits.
        template = template.replace("<<ProxyPlaceHolder>>", proxyBlock);
        template = template.replace("<<CentralUrl>>", centralUrl);
        template = template.replace("<<ProbeName>>", probeName);
        template = template.replace("<<ProbeContactName>>", contactName);
        template = template.replace("<<ProbeContactMail>>", contactMailId);
        template = template.replace("<<ProbeAuthKey>>", authenticationKey);


        // write to installer.properties
        try {
            // Creates the file or truncates an existing one, so settings from a previous
            // deployment do not survive into this one.
            Files.write(outPath, template.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ioe) {
            throw new IOException(
                    "Failed to write linux installer properties: " + outPath + ", " + ioe.getMessage(), ioe);
        }
    }

}
