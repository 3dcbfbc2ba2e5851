/*
 * Describes a request to install a remote probe and turns its settings into the pieces an
 * installer needs. The constructor lets the superclass store the common target details, then picks
 * the installer file for the OS and architecture, and fills in a default central URL when none is
 * given. Setters for the database and support details skip blank input and trim what they keep, so
 * earlier or default values survive. Getters then build installer text: database parameters,
 * support details, template and script file names, download URL and an encrypted argument string.
 * The database password is stored encrypted and is only decrypted when it is read back.
 */
package com.me.opmanager.itomee.rd.noc;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentRequest;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentValidation;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class ProbeDeploymentRequest extends RemoteDeploymentRequest {

    /**
     * Empty by default; nothing in this class changes it.
     */
    protected String additionalParams = "";
    /**
     * -1 until setHttpPort is called; toJSON writes it out either way.
     */
    protected int httpPort = -1;
    protected boolean windowsAuthentication = false;
    protected String dbHost = null;
    protected String dbPort = null;
    protected String dbDomain = null;
    protected String dbUserName = null;
    protected String dbPassword = null;
    protected String dbName = null;
    /**
     * Defaults to pgsql; setDbType replaces it only with pgsql or mssql.
     */
    protected String dbType = "pgsql";
    /**
     * Holds the Name, MailId, Phone, Company and Country entries read by getSupportInfoDetails;
     * null means no support details were given.
     */
    protected HashMap supportInfo = null;


    /**
     * Constructor used when creating ProbeDeploymentRequest
     * @param os the os name
     * @param architecture system architecture
     * @param probeName machine name
     * @param customerName customer name
     * @param contactEmail contact email
     * @param probeServerName probe hostname
     * @param probeServerUserName probe server username
     * @param probeServerPassword probe server password
     * @param httpsPort https port
     * @param installDir installation directory
     * @param centralURL centralurl
     * @throws Exception when the request cannot be created
     */
    public ProbeDeploymentRequest(String os, String architecture, String probeName, String customerName,
                                     String contactEmail, String probeServerName, String probeServerUserName,
                                     String probeServerPassword, int httpsPort, String installDir, String centralURL)
            throws Exception {
        // When creating the same probeName will be used as deployment asset name as well
        super(os, architecture, probeName, probeName, customerName, contactEmail, probeServerName, probeServerUserName
                , probeServerPassword, httpsPort, installDir, centralURL);

        // This runs after the superclass constructor because it reads os and architecture, which
        // are handed to that constructor.
        prepareOSSpecificInstallerFiles();

        // A null or blank centralURL is replaced after the superclass has stored it, so the
        // default wins only in that case.
        if (centralURL == null || centralURL.trim().isEmpty()) {
            this.centralURL = ProbeDeploymentUtil.getDefaultCentralURL();
        }

    }

    /**
     * Splits the path into installDir, the parent, and installCompleteDir, the parent plus the OS
     * product path, whichever of the two the caller gives. For example, with product path P,
     * "C:\Apps\" is trimmed to "C:\Apps", giving installDir "C:\Apps" and installCompleteDir
     * "C:\Apps" + P. A path that already ends in P becomes installCompleteDir, and installDir is
     * the text before the first match of P.
     */
    @Override
    public void setInstallDir(String installDir) {
        if (installDir != null) {
            this.installDir = installDir.trim();
            // Only one trailing separator is removed, so the endsWith check against the product
            // path sees a path without it.
            if (this.installDir.endsWith("/") || this.installDir.endsWith("\\")) {
                this.installDir = this.installDir.substring(0, this.installDir.length() - 1);
            }
            // Any os other than "windows", in any case, takes the Linux paths, including a null
            // os.
            if ("windows".equalsIgnoreCase(os)) {
                if (!this.installDir.endsWith(ProbeDeploymentUtil.getDefaultWindowsProductPath())) {
                    this.installCompleteDir = this.installDir + ProbeDeploymentUtil.getDefaultWindowsProductPath();
                } else {
                    this.installCompleteDir = this.installDir;
                    this.installDir = this.installCompleteDir.substring(0, this.installCompleteDir.indexOf(ProbeDeploymentUtil.getDefaultWindowsProductPath()));
                }
            } else {
                if (!this.installDir.endsWith(ProbeDeploymentUtil.getDefaultLinuxProductPath())) {
                    this.installCompleteDir = this.installDir + ProbeDeploymentUtil.getDefaultLinuxProductPath();
                } else {
                    this.installCompleteDir = this.installDir;
                    this.installDir = this.installCompleteDir.substring(0, this.installCompleteDir.indexOf(ProbeDeploymentUtil.getDefaultLinuxProductPath()));
                }
            }
        } else {
            // With a null installDir, both fields take the OS defaults.
            if ("windows".equalsIgnoreCase(os)) {
                this.installDir = ProbeDeploymentUtil.getDefaultWindowsHomePath();
                this.installCompleteDir = ProbeDeploymentUtil.getDefaultWindowsDirectory();
            } else {
                this.installDir = ProbeDeploymentUtil.getDefaultLinuxHomePath();
                this.installCompleteDir = ProbeDeploymentUtil.getDefaultLinuxDirectory();
            }
        }
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setSupportInfo(HashMap supportInfo) {
        this.supportInfo = supportInfo;
    }

    /**
     * Builds a new map, so any earlier support details are dropped.
     */
    public void setSupportInfo(String name, String mailId, String phone, String company, String country) {
        supportInfo = new HashMap();
        supportInfo.put("Name", name);
        supportInfo.put("MailId", mailId);
        supportInfo.put("Phone", phone);
        supportInfo.put("Company", company);
        supportInfo.put("Country", country);
    }

    public void setWindowsAuthentication(boolean windowsAuthentication) {
        this.windowsAuthentication = windowsAuthentication;
    }

    public void setDbHost(String dbHost) {
        if ( dbHost!= null && !dbHost.trim().isEmpty()) {
            this.dbHost = dbHost.trim();
        }
    }

    public void setDbPort(String dbPort) {
        if (dbPort != null && !dbPort.trim().isEmpty()) {
            this.dbPort = dbPort.trim();
        }
    }

    public void setDbDomain(String dbDomain) {
        if (dbDomain != null && !dbDomain.trim().isEmpty()) {
            this.dbDomain = dbDomain.trim();
        }
    }

    public void setDbUserName(String dbUserName) {
        if (dbUserName != null && !dbUserName.trim().isEmpty()) {
            this.dbUserName = dbUserName.trim();
        }
    }

    /**
     * The password is not trimmed, unlike the other fields. It is stored as getEncryptedString
     * returns it, and getDbPassword and getDatabaseParams decrypt it again.
     */
    public void setDbPassword(String dbPassword) {
        if (dbPassword != null && !dbPassword.trim().isEmpty()) {
            this.dbPassword = getEncryptedString(dbPassword);
        }
    }

    public void setDbName(String dbName) {
        if (dbName != null && !dbName.trim().isEmpty()) {
            this.dbName = dbName.trim();
        }
    }

    /**
     * Matching ignores case and surrounding spaces, so " MSSQL " is stored as "mssql". Any other
     * value leaves the current type unchanged.
     */
    public void setDbType(String dbType){
        if (dbType == null) {
            return;
        }
        String type = dbType.trim().toLowerCase();
        if("pgsql".equals(type) || "mssql".equals(type)) {
            this.dbType = type;
        }
    }

    /**
     * Windows authentication and the domain are only applied when windowsAuthParam is "true" in
     * any case. This method never sets the flag back to false, and the domain is ignored without
     * it. The other values pass through setters that skip blank input.
     */
    public void setDataBaseParams(String dbType, String dbHost, String dbPort, String dbName, String windowsAuthParam, String dbDomain, String dbUserName, String dbPassword) {
        if (windowsAuthParam != null &&  windowsAuthParam.equalsIgnoreCase("true")) {
            this.setWindowsAuthentication(Boolean.parseBoolean(windowsAuthParam));
            this.setDbDomain(dbDomain);
        }
        this.setDbHost(dbHost);
        this.setDbPort(dbPort);
        this.setDbUserName(dbUserName);
        this.setDbPassword(dbPassword);
        this.setDbName(dbName);
        this.setDbType(dbType);
    }

    public boolean isWindowsAuthentication() {
        return this.windowsAuthentication;
    }

    public String getDbHost() {
        return this.dbHost;
    }

    public String getDbPort() {
        return this.dbPort;
    }

    public String getDbDomain() {
        return this.dbDomain;
    }

    public String getDbUserName() {
        return this.dbUserName;
    }

    public String getDbName() {
        return this.dbName;
    }

    public String getDbType(){
        return this.dbType;
    }

    public String getDbPassword() {
        return getDecryptedString(this.dbPassword);
    }

    public int getHttpPort() {
        return httpPort;
    }

    /**
     * Returns three entries: DBType and Authentication, each set to one of two fixed "Sel-0/Sel-1"
     * strings, and DBParams as newline-joined key=value lines. For example, host "db1", port
     * "5432", database "probe" and user "sa" without Windows authentication give
     * "HostName=db1\nPort=5432\nDataBase=probe\nName=sa". Null fields leave their line out.
     */
    public HashMap<String, String> getDatabaseParams() {
        HashMap toRet = new HashMap();
        if (this.dbType.equals("pgsql")) {
            toRet.put("DBType", "Sel-0=1\nSel-1=0");
        }else if(this.dbType.equals("mssql")){
            toRet.put("DBType","Sel-0=0\nSel-1=1");
        }
        // The Authentication entry starts with this value and is overwritten below only when
        // Windows authentication is on.
        toRet.put("Authentication", "Sel-0=1\nSel-1=0");
        StringBuilder params = new StringBuilder();
        if (this.dbHost != null) {
            params.append("HostName=" + this.dbHost);
        }
        if (this.dbPort != null) {
            params.append("\nPort=" + this.dbPort);
        }
        if (this.windowsAuthentication) {
            toRet.put("Authentication", "Sel-0=0\nSel-1=1");
            if(this.dbDomain != null) {
                params.append("\nDomain=" + this.dbDomain);
            }
        }
        if (this.dbName != null) {
            params.append("\nDataBase=" + this.dbName);
        }
        if (this.dbUserName != null) {
            params.append("\nName=" + this.dbUserName);
        }
        if (this.dbPassword != null) {
            // The password is written here in decrypted form.
            params.append("\nPassword=" + getDecryptedString(this.dbPassword));
        }
        toRet.put("DBParams", params.toString());
        return toRet;
    }

    public HashMap getSupportInfo() {
        return this.supportInfo;
    }

    /**
     * Builds newline-joined key=value lines ending in Result=1 when support details are set.
     * Otherwise it writes ' ' for each key and ends in Result=2. A map given through
     * setSupportInfo(HashMap) that lacks a key prints "null" for it.
     */
    public String getSupportInfoDetails() {
        StringBuilder toRet = new StringBuilder();
        if (supportInfo != null) {
            toRet.append("Name="+supportInfo.get("Name"));
            toRet.append("\nMailId="+supportInfo.get("MailId"));
            toRet.append("\nPhone="+supportInfo.get("Phone"));
            toRet.append("\nCompany="+supportInfo.get("Company"));
            toRet.append("\nCountry="+supportInfo.get("Country"));
            toRet.append("\nResult=1");
        }else{
            toRet.append("Name=' '");
            toRet.append("\nMailId=' '");
            toRet.append("\nPhone=' '");
            toRet.append("\nCompany=' '");
            toRet.append("\nCountry=' '");
            toRet.append("\nResult=2");
        }
        return toRet.toString();
    }


    /**
     * Adds this class's fields to the superclass JSON, but not dbPassword. supportInfo is added
     * only when it is set.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put("httpPort", httpPort);
        json.put("windowsAuthentication", windowsAuthentication);
        json.put("dbHost", dbHost);
        json.put("dbPort", dbPort);
        json.put("dbDomain", dbDomain);
        json.put("dbUserName", dbUserName);
        json.put("dbName", dbName);
        json.put("dbType", dbType);
        if (supportInfo != null) {
            json.put("supportInfo", new JSONObject(supportInfo));
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    private void prepareOSSpecificInstallerFiles() {
        this.probeDirName = ProbeDeploymentUtil.getDefaultProductDirName();
        if ("windows".equalsIgnoreCase(os)) {
            this.probeInstallerName = ProbeDeploymentUtil.getWindowsInstallerFileName(architecture);
        } else {
            this.probeInstallerName = ProbeDeploymentUtil.getLinuxInstallerFileName(architecture);
        }
    }

    /**
     * The flags are checked in order OPMPlus, OPM, NCM, and the first one set decides. Any dbType
     * other than pgsql selects the MSSQL template. With no flag set, the pgsql OPM template is
     * used whatever the dbType.
     */
    @Override
    public String getWindowsTemplateFileName() {
        if (NmsUtil.isOPMPlusCentral) {
            if (dbType.equals("pgsql")) {
                return "OPMNexusProbe_template.iss";
            } else {
                return "OPMNexusProbe_MSSQL_template.iss";
            }
        } else if (NmsUtil.isOPMCentral) {
            if (dbType.equals("pgsql")) {
                return "OPMProbe_template.iss";
            } else {
                return "OPMProbe_MSSQL_template.iss";
            }
        } else if (NmsUtil.isNCMCentral) {
            if (dbType.equals("pgsql")) {
                return "NCMProbe_template.iss";
            } else {
                return "NCMProbe_MSSQL_template.iss";
            }
        } else {
            return "OPMProbe_template.iss";
        }
    }

    @Override
    public String getWindowsISSFileName() {
        if (NmsUtil.isOPMPlusCentral) {
            return "OPMNexusProbe.iss";
        } else if (NmsUtil.isOPMCentral) {
            return "OPMProbe.iss";
        } else if (NmsUtil.isNCMCentral) {
            return "NCMProbe.iss";
        } else {
            return "OPMProbe.iss";
        }
    }

    /**
     * The name is appended to REMOTE_PROBE_INSTALL_DIR exactly as returned, with no separator
     * added here.
     */
    public String getWindowsISSFilePath() {
        return FileConstants.REMOTE_PROBE_INSTALL_DIR + getWindowsISSFileName();
    }

    @Override
    public String getDefaultInstallURL() {
        // no default installer is offered for ARM
        if((os == null) || (architecture == null) || architecture.equalsIgnoreCase("arm")) {
            return null;
        }
        // The URL includes the current build number. A linux os gets the .bin installer, and every
        // other os gets the .exe.
        if (NmsUtil.isOPMPlusCentral) {
            if (os.equalsIgnoreCase("linux")) {
                return "https://archives.vendor.example/it-operations-management/" + OpManagerUtil.getInstance().getBuildNumber() + "/ManageEngine_OpManager_Nexus_Probe_64bit_GA.bin";
            }
            return "https://archives.vendor.example/it-operations-management/" + OpManagerUtil.getInstance().getBuildNumber() + "/ManageEngine_OpManager_Nexus_Probe_64bit_GA.exe";

        } else if (NmsUtil.isOPMCentral) {
            if (os.equalsIgnoreCase("linux")) {
                return "https://archives.vendor.example/opmanager/" + OpManagerUtil.getInstance().getBuildNumber() + "/ManageEngine_OpManager_Probe_64bit_GA.bin";
            }
            return "https://archives.vendor.example/opmanager/" + OpManagerUtil.getInstance().getBuildNumber() + "/ManageEngine_OpManager_Probe_64bit_GA.exe";

        } else if(NmsUtil.isNCMCentral) {
            if (os.equalsIgnoreCase("linux")) {
                return "https://archives.vendor.example/network-configuration-manager/" + OpManagerUtil.getInstance().getBuildNumber() + "/ManageEngine_NCM_Probe_64bit_GA.bin";
            }
            return "https://archives.vendor.example/network-configuration-manager/" + OpManagerUtil.getInstance().getBuildNumber() + "/ManageEngine_NCM_Probe_64bit_GA.exe";

        }
        // Reached when none of the three central flags is set.
        return null;
    }

    /**
     * Builds "-f1 <installer> -ck1 <checksum> -f2 <script> -ck2 <checksum>" and returns it
     * AES-encrypted through AgentUtil. The Windows installer name is used whatever the os. The
     * script checksum is read from the file at getWindowsISSFilePath, so that file must exist
     * before this call.
     */
    @Override
    public String getAdditionalParams(RemoteDeploymentValidation validator) throws Exception {
        String exeFileName = "-f1 " + ProbeDeploymentUtil.getWindowsInstallerFileName(architecture);
        String exeCheckSum = " -ck1 " + validator.getChecksumFromCache(ProbeDeploymentUtil.getWindowsInstallerFileName(architecture));
        // Lower-casing the whole fragment only affects the cached checksum, since the " -ck1 "
        // prefix is already lower case.
        exeCheckSum = exeCheckSum.toLowerCase();
        String issFileName = " -f2 " + getWindowsISSFileName();
        String issCheckSum = " -ck2 " + ProbeDeploymentUtil.computeChecksum(new File(getWindowsISSFilePath()));
        return AgentUtil.getInstance().getAESEncryptStr(exeFileName + exeCheckSum + issFileName + issCheckSum);
    }

    /**
     * Follows the same flag order as the file-name methods. The fallback returns the same code as
     * the OPM branch.
     */
    @Override
    public String getActionCode() {
        if (NmsUtil.isOPMPlusCentral) {
            return "3652001";
        } else if (NmsUtil.isOPMCentral) {
            return "3652000";
        } else if (NmsUtil.isNCMCentral) {
            return "3652002";
        } else {
            return "3652000";
        }
    }

}
