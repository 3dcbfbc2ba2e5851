/*
 * Holds the settings for installing a probe on a remote server: the target host and login, OS and
 * architecture, central URL, customer details, install directory, port, and an optional proxy and
 * auth key. The constructor throws on a null for each mandatory text value, creates a random
 * Base64 key for this instance, and encrypts the server password with that key. The server
 * password, the auth key and the proxy password are stored encrypted and are decrypted with the
 * same instance key on each getter call. Subclasses supply the platform-specific installer names,
 * URL, action code and extra parameters. toJSON gives a view of the request that leaves out the
 * passwords.
 */
package com.me.opmanager.itomee.rd.fw;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class RemoteDeploymentRequest {

    /**
     * Default install location; the constructor always replaces it through setInstallDir, even
     * with null.
     */
    protected String installDir = "c:\\Program Files";
    /**
     * No method here changes it, so toJSON reports this default unless a subclass assigns it.
     */
    protected String installCompleteDir = "c:\\Program Files\\ManageEngine";
    protected String centralURL = "";
    protected String probeName = "";
    protected String probeDisplayName = "";
    protected String customerName = "";
    protected String contactEmail = "";
    /**
     * Keys set by setProxy are proxyHost, proxyPort, proxyUser and proxyPassword; the password
     * value is held encrypted with encryptKey.
     */
    protected HashMap proxy = null;

    // Target Server
    protected String probeServerName = "";
    protected String probeServerUserName = "";
    /**
     * After construction this holds the encrypted form, so read it through getProbeServerPassword
     * rather than directly.
     */
    protected String probeServerPassword = "";

    // OS and Arch
    protected String os = "windows"; // NO I18N
    protected String architecture = "x64"; // NO I18N

    // Optional
    protected String encryptKey = null;
    protected String probeDirName = null;
    protected String probeInstallerName = null;
    /**
     * Stays -1 only until the constructor runs, which copies whatever port it is given.
     */
    protected int port = -1;
    /**
     * Held encrypted; set and read it through setAuthKey and getAuthKey.
     */
    protected String authKey = null;

    public RemoteDeploymentRequest(String os, String architecture, String probeName, String probeDisplayName,
            String customerName, String contactEmail, String probeServerName, String probeServerUserName,
            String probeServerPassword,
            int port, String installDir, String centralURL) throws Exception {

        // Each request gets its own random key; every encrypted field of this instance depends on
        // it, and toJSON never outputs it.
        this.encryptKey = ITOMSecurityUtil.getInstance().getBase64RandomKey();
        // throwException always throws, and its String return type only lets it sit in the
        // conditional, so the first null argument in this order aborts construction. Example: a
        // null contactEmail fails with "MissingMandatoryParam: contactEmail".
        this.os = os != null ? os : throwException("os");
        this.architecture = architecture != null ? architecture : throwException("architecture");
        this.probeName = probeName != null ? probeName : throwException("probeName");
        this.probeDisplayName = probeDisplayName != null ? probeDisplayName : throwException("probeDisplayName");
        this.customerName = customerName != null ? customerName : throwException("customerName");
        this.contactEmail = contactEmail != null ? contactEmail : throwException("contactEmail");
        this.probeServerName = probeServerName != null ? probeServerName : throwException("probeServerName");
        this.probeServerUserName = probeServerUserName != null ? probeServerUserName
                : throwException("probeServerUserName");
        this.probeServerPassword = probeServerPassword != null ? probeServerPassword
                : throwException("probeServerPassword");
        // Replaces the null-checked plain password with its encrypted form; getProbeServerPassword
        // reverses this.
        this.probeServerPassword = getEncryptedString(this.probeServerPassword);
        // Taken as given, even null, unlike setCentralURL, which ignores null.
        this.centralURL = centralURL;
        this.port = port;
        setInstallDir(installDir);

    }

    /**
     * Encrypts with this instance's key, creating a key first if none exists yet.
     */
    public String getEncryptedString(String str) {
        if (this.encryptKey == null) {
            this.encryptKey = ITOMSecurityUtil.getInstance().getBase64RandomKey();
        }
        String toRet = str;
        try {
            toRet = ITOMSecurityUtil.getInstance().encryptWithKey(encryptKey, str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Without a key, nothing in this instance was encrypted by getEncryptedString, so the input is
     * returned as it is.
     */
    public String getDecryptedString(String str) {
        if (this.encryptKey == null) {
            return str;
        }
        String toRet = str;
        try {
            toRet = ITOMSecurityUtil.getInstance().decryptWithKey(encryptKey, str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Declared to return String so it can be used as a branch of a conditional expression, but it
     * never returns.
     */
    protected String throwException(String paramName) throws Exception {
        throw new Exception("MissingMandatoryParam: " + paramName); // NO I18N
    }

    public String getInstallDir() {
        return installDir;
    }

    public String getInstallCompleteDir() {
        return installCompleteDir;
    }

    public String getCentralURL() {
        return centralURL;
    }

    public String getProbeName() {
        return probeName;
    }

    public String getProbeDisplayName() {
        return probeDisplayName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getProbeServerName() {
        return probeServerName;
    }

    public String getProbeServerUserName() {
        return probeServerUserName;
    }

    /**
     * Decrypts on every call; the field itself stays encrypted.
     */
    public String getProbeServerPassword() {
        return getDecryptedString(probeServerPassword);
    }

    public String getOs() {
        return os;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getProbeDirName() {
        return probeDirName;
    }

    public String getProbeInstallerName() {
        return probeInstallerName;
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns a shallow copy with proxyPassword decrypted, so callers see plain text while the
     * stored map keeps the encrypted value; returns null when no proxy was set.
     */
    public HashMap getProxy() {
        if (this.proxy == null) {
            return null;
        }
        HashMap toRet = (HashMap) this.proxy.clone();
        if (toRet.get("proxyPassword") != null) {
            toRet.put("proxyPassword", getDecryptedString((String) toRet.get("proxyPassword")));
        }
        return toRet;
    }

    public String getAuthKey() {
        return getDecryptedString(authKey);
    }

    public void setAuthKey(String authKey) {
        this.authKey = getEncryptedString(authKey);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    public void setCentralURL(String centralURL) {
        if (centralURL != null) {
            this.centralURL = centralURL;
        }
    }

    /**
     * The given map must not be null. It is changed in place, with proxyPassword replaced by the
     * encrypted value, and it is kept by reference, so later changes the caller makes to it show
     * up here.
     */
    public void setProxy(HashMap proxy) {
        if (proxy.get("proxyPassword") != null) {
            proxy.put("proxyPassword", getEncryptedString((String) proxy.get("proxyPassword")));
        }
        this.proxy = proxy;
    }

    /**
     * Builds a new map. proxyUser and proxyPassword are left out when null, while host and port
     * are always put, even when null.
     */
    public void setProxy(String proxyHost, String proxyPort, String proxyUserName, String proxyPassword) {
        HashMap proxy = new HashMap();
        proxy.put("proxyHost", proxyHost);
        proxy.put("proxyPort", proxyPort);
        if (proxyUserName != null) {
            proxy.put("proxyUser", proxyUserName);
        }
        if (proxyPassword != null) {
            proxy.put("proxyPassword", getEncryptedString(proxyPassword));
        }
        this.proxy = proxy;
    }

    public abstract String getDefaultInstallURL();

    public abstract String getWindowsTemplateFileName();

    public abstract String getWindowsISSFileName();

    public abstract String getActionCode();

    public abstract String getAdditionalParams(RemoteDeploymentValidation validation) throws Exception;

    /**
     * Serializes the non-secret fields, with the port written as httpsPort. The proxy map is
     * copied before proxyPassword is removed, so the stored map keeps its password. encryptKey,
     * authKey, probeDirName and probeInstallerName are not included.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("installDir", installDir); // NO I18N
        json.put("installCompleteDir", installCompleteDir); // NO I18N
        json.put("centralURL", centralURL); // NO I18N
        json.put("probeName", probeName); // NO I18N
        json.put("probeDisplayName", probeDisplayName); // NO I18N
        json.put("customerName", customerName); // NO I18N
        json.put("contactEmail", contactEmail); // NO I18N
        json.put("probeServerName", probeServerName); // NO I18N
        json.put("probeServerUserName", probeServerUserName); // NO I18N
        // Not adding password for security reasons
        json.put("os", os); // NO I18N
        json.put("architecture", architecture); // NO I18N
        json.put("httpsPort", port); // NO I18N
        if (proxy != null) {
            HashMap tempMap = (HashMap) proxy.clone();
            tempMap.remove("proxyPassword");
            json.put("proxy", new JSONObject(tempMap));
        }

        return json;
    }

    @Override
    public String toString() {
        // Built from toJSON, so printing or logging a request shows no passwords.
        return this.toJSON().toString();
    }
}
