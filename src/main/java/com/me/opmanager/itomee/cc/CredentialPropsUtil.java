/*
 * Turns a stored credential, looked up by name or by id, into a flat Properties object whose keys
 * depend on the credential's type. getCredDetails(String) resolves the name to its
 * CredentialManager row and passes the id and TYPE to getCredDetails(String, String). That
 * overload switches on the type string and calls one private reader per credential family. Each
 * reader fetches the CredentialManager row again by id, reads a type-specific table or helper by
 * credential name, and copies the values in under string keys, with the name rewritten through
 * getCredNOCName. REST-style types instead build a Map that is turned into JSON and stored under a
 * single credentialDetails key. The readers log and swallow exceptions, so a failure shows up as
 * an empty or partial result rather than a thrown error.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.me.itom.framework.credential.CredentialManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.hostresource.WinRMDBUtil;
import com.adventnet.me.opmanager.server.ucs.UCSDeviceUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.nutanix.NutanixCredential;
import com.manageengine.opmanager.nutanix.NutanixCredentialUtil;
import com.manageengine.opmanager.server.restapi.RESTAPIUtil;
import com.manageengine.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.manageengine.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import com.manageengine.opmanager.virtual.xen.util.XenCredInfo;
import com.manageengine.opmanager.virtual.xen.util.XenCredentialUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class CredentialPropsUtil {

    /**
     * Shared instance created lazily by getInstance. The constructor is public, so callers can
     * also build separate instances, each holding its own FillCredentialDetails.
     */
    private static CredentialPropsUtil credentialPropsUtil;
    /**
     * Loads the per-credential DataObjects, by credential name, for the SNMP v1/v2, SNMP v3,
     * Windows and Linux readers. It is set once in the constructor and never reassigned.
     */
    private FillCredentialDetails fillCredentialDetails = null;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static CredentialPropsUtil getInstance() {
        if (credentialPropsUtil == null) {
            credentialPropsUtil = new CredentialPropsUtil();
        }
        return credentialPropsUtil;
    }

    /**
     * Builds the FillCredentialDetails helper up front, so every reader that uses it can assume
     * the field is non-null.
     */
    public CredentialPropsUtil() {
        fillCredentialDetails = new FillCredentialDetails();
    }

    /**
     * Resolves a credential name to its id and type, then delegates to the id-based overload.
     * Returns null when no CredentialManager row exists for the name, when the DataObject is
     * empty, or when any lookup throws. Otherwise it returns what the overload builds, which is
     * non-null but may be empty. The chosen reader then looks the same row up again by id.
     */
    public Properties getCredDetails(final String credentialName) {
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDO(credentialName);
            if (credManDO == null || credManDO.isEmpty()) {
                return null;
            }
            // getFirstValue reads the first CredentialManager row. A null CREDENTIALID or TYPE
            // makes toString throw here; the catch below turns that into a null return.
            String credentialId = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
            String credentialType = credManDO.getFirstValue("CredentialManager", "TYPE").toString();

            return getCredDetails(credentialId, credentialType);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching credential data: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Dispatches on the exact TYPE text, so case, spaces and slashes must match; for example "SNMP
     * v1/v2" and "REST API" differ from "snmp v1/v2" and "RESTAPI". An unmatched type reaches
     * default and returns the empty Properties created here. Each reader returns its own new
     * object that replaces this one. Only the REST branches write into this object directly.
     */
    public Properties getCredDetails(final String id, final String type) {
        OpManagerLogger.printLog(4, "CredentialPropsUtil :: " + "getCredDetails :: credentialid : " + id + " : getting credentails details from DB.");
        Properties credProps = new Properties();
        // A null type makes the string switch throw NullPointerException, which this method does
        // not catch. Callers of the name-based overload are covered by its catch; direct callers
        // are not.
        switch (type) {
            case "SNMP v1/v2":
                credProps = getSNMPV1V2CData(id);
                break;
            case "SNMP v3":
                credProps = getSNMPV3DATA(id);
                break;
            case "Windows":
                credProps = getWindowsData(id);
                break;
            case "Linux":
                credProps = getSSHData(id);
                break;
            case "VMware":
                credProps = getVMWareData(id);
                break;
            case "Citrix":
                credProps = getCritixData(id);
                break;
            case "UCS":
                credProps = getUCSData(id);
                break;
            case "CLI":
                credProps = getCLIData(id);
                break;
            case "SMI":
                credProps = getSMIData(id);
                break;
            case "NetAppAPI":
                credProps = getNetAppAPIData(id);
                break;
            case "StorageAPI":
                credProps = getStorageAPIData(id);
                break;
            case "Nutanix":
                credProps = getNutanixData(id);
                break;
            // ACI, IPMI and RESTAPI share one branch, and the result always reports credentialType
            // RESTAPI, whatever the stored TYPE was. The values come from getRESTAPIData, which
            // reads them through RESTAPIUtil.
            case "ACI":
            case "IPMI":
            case "RESTAPI": {
                // This is set before the try, so the result still carries the type if anything
                // below fails. If a lookup inside the try throws, credentialType is usually the
                // only key present and credentialDetails is missing.
                credProps.setProperty("credentialType", "RESTAPI");
                try {
                    // The map uses the keys desc, type and userName, not the description,
                    // credentialType and username keys that the flat readers use. Anything parsing
                    // credentialDetails must read those names. An empty map, returned when there
                    // is no row or a lookup fails, is still converted.
                    JSONObject jsonObject = APIUtil.getInstance().mapToJSONObject(getRESTAPIData(id));
                    // Fetches the CredentialManager row a second time just to get the name, even
                    // though getRESTAPIData already read it. A null DataObject here throws, and
                    // the catch below leaves credentialName unset.
                    String credName = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id).getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
                    credProps.setProperty("credentialName", getCredNOCName(credName));
                    credProps.setProperty("credentialDetails", jsonObject.toString());

                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "An error occurred while fetching REST API data: " + e.getMessage(), e);
                }
                break;
            }
            // "REST API" with a space is a separate type from RESTAPI. The output has the same
            // shape as the branch above, but the values come from the framework CredentialManager
            // through getRESTAPICredDetails, and credentialType keeps the spaced spelling.
            case "REST API": {
                credProps.setProperty("credentialType", "REST API");
                try {
                    JSONObject jsonObject = APIUtil.getInstance().mapToJSONObject(getRESTAPICredDetails(id));
                    String credName = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id).getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
                    credProps.setProperty("credentialName", getCredNOCName(credName));
                    credProps.setProperty("credentialDetails", jsonObject.toString());

                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "An error occurred while fetching REST API data: " + e.getMessage(), e);
                }
                break;
            }
            default:
                break;
        }
        OpManagerLogger.printLog(4, "CredentialPropsUtil :: " + "getCredDetails :: credentialName : " + id + " : Successfully got the credentails details from DB.");
        // Never null. It is either a reader's result, the object filled by a REST branch, or the
        // empty object left for an unmatched type.
        return credProps;
    }

    /**
     * Builds SNMP v1/v2 properties. The CredentialManager row supplies the id, name, description
     * and type. The community strings, port, timeout and retries come from the
     * SnmpCredentialDetails DataObject found by name. Every value is read before any property is
     * set, so a null column or a missing DataObject throws and yields an empty Properties rather
     * than a partial one.
     */
    private Properties getSNMPV1V2CData(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            // Only null is tested here. A non-null DataObject with no rows goes on to the
            // getFirstValue calls below.
            if (credManDO == null) {
                return new Properties();
            } else {
                String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
                String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
                String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
                String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
                // The details record is found by credential name, not by id, so it must be stored
                // under the same name as the CredentialManager row.
                DataObject snmpDo = fillCredentialDetails.getSnmpDO(credName);
                String readCommunity = snmpDo.getFirstValue("SnmpCredentialDetails", "READCOMMUNITY").toString();
                String writeCommunity = snmpDo.getFirstValue("SnmpCredentialDetails", "WRITECOMMUNITY").toString();
                String port = snmpDo.getFirstValue("SnmpCredentialDetails", "PORT").toString();
                String timeout = snmpDo.getFirstValue("SnmpCredentialDetails", "TIMEOUT").toString();
                String retries = snmpDo.getFirstValue("SnmpCredentialDetails", "RETRIES").toString();
                // For example, a credential named core-snmp is reported as core-snmp_noc. The
                // stored name itself does not appear in the result.
                credentialName = getCredNOCName(credName);

                credProperties.setProperty("CREDENTIALID", credID);
                credProperties.setProperty("credentialName", credentialName);
                credProperties.setProperty("description", desc);
                credProperties.setProperty("credentialType", type);
                credProperties.setProperty("readCommunity", readCommunity);
                credProperties.setProperty("writeCommunity", writeCommunity);
                credProperties.setProperty("port", port);
                credProperties.setProperty("retries", retries);
                credProperties.setProperty("timeout", timeout);
                // Fixed text that marks which SNMP reader produced the result; it is not read from
                // the database.
                credProperties.setProperty("version", "v1/v2");

            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching SNMP v1/v2c data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Same shape as the v1/v2 reader, but it reads SNMPV3CREDENTIALDETAILS. Username, context
     * name, port, timeout and retries must be non-null or the whole result comes back empty. The
     * two protocol and two password columns are optional and get defaults. version is fixed to v3.
     */
    private Properties getSNMPV3DATA(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new Properties();
            } else {
                String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
                String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
                String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
                String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
                DataObject snmpDo = fillCredentialDetails.getSnmpV3DO(credName);
                String userName = snmpDo.getFirstValue("SNMPV3CREDENTIALDETAILS", "USERNAME").toString();
                String contextName = snmpDo.getFirstValue("SNMPV3CREDENTIALDETAILS", "CONTEXTNAME").toString();
                String port = snmpDo.getFirstValue("SNMPV3CREDENTIALDETAILS", "PORT").toString();
                String timeout = snmpDo.getFirstValue("SNMPV3CREDENTIALDETAILS", "TIMEOUT").toString();
                String retries = snmpDo.getFirstValue("SNMPV3CREDENTIALDETAILS", "RETRIES").toString();
                //these columns may be null, so they are checked before converting to string
                String temp = "";
                String privProtocol = "";
                // A null protocol becomes the text None, while a null password below becomes an
                // empty string, so a consumer can tell "no protocol" apart from "no password". The
                // (String) cast throws ClassCastException for a non-String value, and the catch
                // then returns an empty result.
                if ((temp = (String) snmpDo.getFirstValue("SNMPV3CREDENTIALDETAILS", "PRIVPROTOCOL")) == null) {
                    privProtocol = "None";
                } else {
                    privProtocol = temp.toString();
                }
                String privPwd = "";
                if ((temp = (String) snmpDo.getFirstValue("SNMPV3CREDENTIALDETAILS", "PRIVPASSWORD")) == null) {
                    privPwd = "";
                } else {
                    privPwd = temp.toString();
                }
                String authProtocol = "";
                if ((temp = (String) snmpDo.getFirstValue("SNMPV3CREDENTIALDETAILS", "AUTHPROTOCOL")) == null) {
                    authProtocol = "None";
                } else {
                    authProtocol = temp.toString();
                }
                String authPwd = "";
                if ((temp = (String) snmpDo.getFirstValue("SNMPV3CREDENTIALDETAILS", "AUTHPASSWORD")) == null) {
                    authPwd = "";
                } else {
                    authPwd = temp.toString();
                }
                // Every required column has been read by this point, so the puts below cannot be
                // reached with partial data.
                credentialName = getCredNOCName(credName);

                credProperties.setProperty("CREDENTIALID", credID);
                credProperties.setProperty("credentialName", credentialName);
                credProperties.setProperty("description", desc);
                credProperties.setProperty("credentialType", type);
                credProperties.setProperty("username", userName);
                credProperties.setProperty("contextname", contextName);
                credProperties.setProperty("port", port);
                credProperties.setProperty("authProtocol", authProtocol);
                credProperties.setProperty("authPwd", authPwd);
                credProperties.setProperty("privProtocol", privProtocol);
                credProperties.setProperty("privPwd", privPwd);
                credProperties.setProperty("timeout", timeout);
                credProperties.setProperty("retries", retries);
                credProperties.setProperty("version", "v3");

            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching SNMP v3 data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Builds Windows properties. The username and password come from CommonCredential by name. Any
     * WinRM settings stored under the same name are merged first, so the fixed keys set
     * afterwards, such as username and password, overwrite WinRM entries that share a key.
     */
    private Properties getWindowsData(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new Properties();
            } else {
                String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
                String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
                String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
                String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
                DataObject winDO = fillCredentialDetails.getWinDO(credName);
                String userName = winDO.getFirstValue("CommonCredential", "USERNAME").toString();
                String password = winDO.getFirstValue("CommonCredential", "PASSWORD").toString();
                Properties commonWinRMProp = WinRMDBUtil.getInstance().getCommonWinrmDetails(credName);
                // Skipped when the helper returns null or an empty set, which leaves only the base
                // keys.
                if (commonWinRMProp != null && !commonWinRMProp.isEmpty()) {
                    credProperties.putAll(commonWinRMProp);
                }
                credentialName = getCredNOCName(credName);

                credProperties.setProperty("CREDENTIALID", credID);
                credProperties.setProperty("credentialName", credentialName);
                credProperties.setProperty("description", desc);
                credProperties.setProperty("credentialType", type);
                credProperties.setProperty("username", userName);
                credProperties.setProperty("password", password);

            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching Windows data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Combines the CommonCredential username and password with prompt, protocol, port and timeout
     * values from LinuxPromptDetails. The username and password are loaded through the same
     * getWinDO lookup that the Windows reader uses. For SSH it also loads the key file named in
     * FILENAME from the ssh folder and adds fileId and sshKeyValue.
     */
    private Properties getSSHData(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new Properties();
            } else {
                String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
                String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
                String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
                String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
                DataObject winDO = fillCredentialDetails.getWinDO(credName);
                String userName = winDO.getFirstValue("CommonCredential", "USERNAME").toString();
                String password = winDO.getFirstValue("CommonCredential", "PASSWORD").toString();
                DataObject linDO = fillCredentialDetails.getLinDO(credName);
                // PROMPT, LOGINPROMPT, PASSWORDPROMPT and PROTOCOL use toString, so a null in any
                // of them makes the result empty. PORTNUMBER and TIMEOUT go through String.valueOf
                // instead, so a null there becomes the text null rather than failing.
                String prompt = linDO.getFirstValue("LinuxPromptDetails", "PROMPT").toString();

                String loginprompt = linDO.getFirstValue("LinuxPromptDetails", "LOGINPROMPT").toString();
                String passwordprompt = linDO.getFirstValue("LinuxPromptDetails", "PASSWORDPROMPT").toString();
                String protocol = linDO.getFirstValue("LinuxPromptDetails", "PROTOCOL").toString();
                String portNumber = String.valueOf(linDO.getFirstValue("LinuxPromptDetails", "PORTNUMBER"));
                String fileName = (String) linDO.getFirstValue("LinuxPromptDetails", "FILENAME");
                String fileId = null;
                if (fileName != null) {
                    // Takes the text between the first underscore and the next dot. For example,
                    // key_42.pem gives 42, and a_b_c.txt gives b. A name with no underscore throws
                    // ArrayIndexOutOfBoundsException; the catch below then returns an empty
                    // result.
                    fileId = fileName.split("_")[1].split("\\.")[0];
                }
                String cliTimeout = String.valueOf(linDO.getFirstValue("LinuxPromptDetails", "TIMEOUT"));
                String fileContents = null;
                // The key file is read only when the protocol is ssh, compared ignoring case; for
                // other protocols fileContents stays null. For SSH the helper always returns a
                // string, which is empty when nothing could be read.
                if (protocol.equalsIgnoreCase("ssh")) {
                    fileContents = getFileContentsFromServer(fileName);
                }
                credentialName = getCredNOCName(credName);

                credProperties.setProperty("CREDENTIALID", credID);
                credProperties.setProperty("credentialName", credentialName);
                credProperties.setProperty("description", desc);
                credProperties.setProperty("credentialType", type);
                credProperties.setProperty("username", userName);
                credProperties.setProperty("password", password);
                credProperties.setProperty("prompt", "" + prompt);
                credProperties.setProperty("loginPrompt", "" + loginprompt);
                credProperties.setProperty("passwordPrompt", "" + passwordprompt);
                credProperties.setProperty("protocol", protocol);
                credProperties.setProperty("portNumber", portNumber);
                credProperties.setProperty("cliTimeout", cliTimeout);

                // fileId and sshKeyValue are added together or not at all. They appear only when
                // FILENAME was present and the protocol is SSH.
                if (fileId != null && fileContents != null) {
                    credProperties.setProperty("fileId", fileId != null ? fileId : "null");
                    credProperties.setProperty("sshKeyValue", fileContents != null ? fileContents : "null");
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching Linux data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Reads a key file as text from the ssh directory under FileConstants.CONF_DIR. The name is
     * joined to that directory and both paths are canonicalized, which resolves .. segments and
     * symbolic links. The file is read only if its canonical path starts with the canonical
     * directory plus a separator. The method always returns a string: empty when the check fails,
     * the file is missing or reading throws.
     */
    private String getFileContentsFromServer(final String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // No separator is inserted between CONF_DIR and ssh; the two strings are joined as
            // they are.
            String srcDirectory = FileConstants.CONF_DIR + "ssh";
            String filePath = srcDirectory + File.separator + fileName;

            String canonicalFilePath = new File(filePath).getCanonicalPath();
            String canonicalSrcDirectory = new File(srcDirectory).getCanonicalPath();

            // Adding the separator stops the ssh directory itself, or a sibling such as ssh2, from
            // matching. For example, with the directory /opt/conf/ssh, the name key_1.pem resolves
            // to /opt/conf/ssh/key_1.pem and is read. The name ../users.txt resolves to
            // /opt/conf/users.txt and is skipped, leaving an empty string.
            if (canonicalFilePath.startsWith(canonicalSrcDirectory + File.separator)) {
                try (BufferedReader reader = new BufferedReader(new FileReader(canonicalFilePath))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips each line ending, and the platform separator is appended
                        // after every line, including the last. A two-line file a, b therefore
                        // comes back as a, separator, b, separator, whatever line endings the file
                        // had.
                        stringBuilder.append(line).append(System.lineSeparator());
                    }
                } catch (IOException e) {
                    OpManagerLogger.printErr(1, "An error occurred while reading Linux file data: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching Linux file data: " + e.getMessage(), e);
        }
        return stringBuilder.toString();
    }

    /**
     * Builds Citrix properties from the Xen credential info looked up by name. Port, retries, the
     * auto-VM-discovery flag and timeout go through String.valueOf. A null username, password or
     * protocol reaches setProperty, and Properties rejects null values with NullPointerException.
     * The catch then returns only the four common keys already set.
     */
    private Properties getCritixData(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new Properties();
            } else {
                String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
                String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
                String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
                String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
                XenCredentialUtil.getInstance();
                // A null credInfo throws on the next line, before any property is set, so the
                // result is empty.
                XenCredInfo credInfo = XenCredentialUtil.getXenCredInfo(credName);
                String username = credInfo.getUserName();
                String password = credInfo.getPassword();
                String protocol = credInfo.getProtocol();
                String port = String.valueOf(credInfo.getPort());
                String retries = String.valueOf(credInfo.getRetries());
                String vmDiscovery = String.valueOf(credInfo.getAutoVMDiscovery());
                String timeout = String.valueOf(credInfo.getTimeOut());

                credentialName = getCredNOCName(credName);

                credProperties.setProperty("CREDENTIALID", credID);
                credProperties.setProperty("credentialName", credentialName);
                credProperties.setProperty("description", desc);
                credProperties.setProperty("credentialType", type);
                credProperties.setProperty("username", username);
                credProperties.setProperty("password", password);
                credProperties.setProperty("protocol", protocol);
                credProperties.setProperty("port", port);
                credProperties.setProperty("retries", retries);
                credProperties.setProperty("autovmdiscovery", vmDiscovery);
                credProperties.setProperty("timeout", timeout);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching critix data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Builds VMware properties from the VMware credential info looked up by name. The fields and
     * the null behavior are the same as in the Citrix reader: null text fields stop the puts after
     * the four common keys.
     */
    private Properties getVMWareData(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new Properties();
            } else {
                String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
                String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
                String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
                String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
                VMwareCredentialUtil.getInstance();
                VMwareCredInfo credInfo = VMwareCredentialUtil.getVMwareCredInfo(credName);
                String username = credInfo.getUserName();
                String password = credInfo.getPassword();
                String protocol = credInfo.getProtocol();
                String port = String.valueOf(credInfo.getPort());
                String retries = String.valueOf(credInfo.getRetries());
                String vmDiscovery = String.valueOf(credInfo.getAutoVMDiscovery());
                String timeout = String.valueOf(credInfo.getTimeOut());

                credentialName = getCredNOCName(credName);

                credProperties.setProperty("CREDENTIALID", credID);
                credProperties.setProperty("credentialName", credentialName);
                credProperties.setProperty("description", desc);
                credProperties.setProperty("credentialType", type);
                credProperties.setProperty("username", username);
                credProperties.setProperty("password", password);
                credProperties.setProperty("protocol", protocol);
                credProperties.setProperty("port", port);
                credProperties.setProperty("retries", retries);
                credProperties.setProperty("timeout", timeout);
                credProperties.setProperty("autovmdiscovery", vmDiscovery);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching VMware data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * UCS details come from the UCSCredential table through getCredentials, called with a
     * one-element name array; only the first row's values are used. Every column uses toString, so
     * any null column, or a null DataObject, makes the result empty.
     */
    private Properties getUCSData(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new Properties();
            }
            String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
            String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
            String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
            String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
            DataObject ucsCredDO = UCSDeviceUtil.getInstance().getCredentials(new String[]{credName});
            String userName = ucsCredDO.getFirstValue("UCSCredential", "USERNAME").toString();
            String password = ucsCredDO.getFirstValue("UCSCredential", "PASSWORD").toString();
            String protocol = ucsCredDO.getFirstValue("UCSCredential", "PROTOCOL").toString();
            String port = ucsCredDO.getFirstValue("UCSCredential", "PORT").toString();
            String timeOut = ucsCredDO.getFirstValue("UCSCredential", "TIMEOUT").toString();
            String retries = ucsCredDO.getFirstValue("UCSCredential", "RETRIES").toString();
            credentialName = getCredNOCName(credName);

            credProperties.setProperty("CREDENTIALID", credID);
            credProperties.setProperty("credentialName", credentialName);
            credProperties.setProperty("description", desc);
            credProperties.setProperty("credentialType", type);
            credProperties.setProperty("username", userName);
            credProperties.setProperty("password", password);
            credProperties.setProperty("protocol", protocol);
            credProperties.setProperty("port", port);
            credProperties.setProperty("timeout", timeOut);
            credProperties.setProperty("retries", retries);

        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching ucs data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Nutanix details come from NutanixCredentialUtil by name. Username, password and protocol are
     * set without conversion, so a null among them throws inside setProperty after the four common
     * keys are stored, and only those keys are returned.
     */
    private Properties getNutanixData(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new Properties();
            }
            String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
            String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
            String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
            String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();

            NutanixCredential credInfo = NutanixCredentialUtil.getInstance().getNutanixCredential(credName);
            String username = credInfo.getUserName();
            String password = credInfo.getPassword();
            String protocol = credInfo.getProtocol();
            String port = String.valueOf(credInfo.getPort());
            String retries = String.valueOf(credInfo.getRetries());
            String timeOut = String.valueOf(credInfo.getTimeout());
            credentialName = getCredNOCName(credName);

            credProperties.setProperty("CREDENTIALID", credID);
            credProperties.setProperty("credentialName", credentialName);
            credProperties.setProperty("description", desc);
            credProperties.setProperty("credentialType", type);
            credProperties.setProperty("username", username);
            credProperties.setProperty("password", password);
            credProperties.setProperty("protocol", protocol);
            credProperties.setProperty("port", port);
            credProperties.setProperty("timeout", timeOut);
            credProperties.setProperty("retries", retries);

        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching nutanix data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * The CLI, SMI, NetAppAPI and StorageAPI readers share one lookup: getOpStorCredentials takes
     * the stored type and the name and returns a single Row. Each reader then picks its own
     * columns from that Row. A null Row or a null column throws before any property is set, so the
     * result is empty.
     */
    private Properties getCLIData(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new Properties();
            }
            String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
            String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
            String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
            String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
            // The stored TYPE, here CLI, selects which credential row the lookup returns. The same
            // name under a different type can yield a different Row.
            Row cliCredRow = CredentialsUtil.getInstance().getOpStorCredentials(type, credName);
            String userName = cliCredRow.get("USERNAME").toString();
            String prompt = cliCredRow.get("PROMPT").toString();
            String timeOut = cliCredRow.get("TIMEOUT").toString();
            String password = cliCredRow.get("PASSWORD").toString();
            credentialName = getCredNOCName(credName);

            credProperties.setProperty("CREDENTIALID", credID);
            credProperties.setProperty("credentialName", credentialName);
            credProperties.setProperty("description", desc);
            credProperties.setProperty("credentialType", type);
            credProperties.setProperty("username", userName);
            credProperties.setProperty("password", password);
            credProperties.setProperty("prompt", prompt);
            credProperties.setProperty("timeout", timeOut);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching CLI data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Like the CLI reader, but it reads the SSL, PORT, NAMESPACE and SMISERVERIP columns as well.
     * SSL is passed through as whatever text its stored value's toString produces.
     */
    private Properties getSMIData(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new Properties();
            }
            String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
            String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
            String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
            String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
            Row smiCredRow = CredentialsUtil.getInstance().getOpStorCredentials(type, credName);
            String userName = smiCredRow.get("USERNAME").toString();
            String ssl = smiCredRow.get("SSL").toString();
            String port = smiCredRow.get("PORT").toString();
            String namespace = smiCredRow.get("NAMESPACE").toString();
            String timeout = smiCredRow.get("TIMEOUT").toString();
            String password = smiCredRow.get("PASSWORD").toString();
            String smiServerIP = smiCredRow.get("SMISERVERIP").toString();
            credentialName = getCredNOCName(credName);

            credProperties.setProperty("CREDENTIALID", credID);
            credProperties.setProperty("credentialName", credentialName);
            credProperties.setProperty("description", desc);
            credProperties.setProperty("credentialType", type);
            credProperties.setProperty("username", userName);
            credProperties.setProperty("password", password);
            credProperties.setProperty("ssl", ssl);
            credProperties.setProperty("port", port);
            credProperties.setProperty("namespace", namespace);
            credProperties.setProperty("timeout", timeout);
            credProperties.setProperty("smiServerIP", smiServerIP);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching SMI data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Same lookup as the CLI reader, with PORT read in place of PROMPT. All four columns are
     * required.
     */
    private Properties getNetAppAPIData(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new Properties();
            }
            String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
            String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
            String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
            String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
            Row netAppDataRow = CredentialsUtil.getInstance().getOpStorCredentials(type, credName);
            String userName = netAppDataRow.get("USERNAME").toString();
            String timeOut = netAppDataRow.get("TIMEOUT").toString();
            String password = netAppDataRow.get("PASSWORD").toString();
            String port = netAppDataRow.get("PORT").toString();
            credentialName = getCredNOCName(credName);

            credProperties.setProperty("CREDENTIALID", credID);
            credProperties.setProperty("credentialName", credentialName);
            credProperties.setProperty("description", desc);
            credProperties.setProperty("credentialType", type);
            credProperties.setProperty("username", userName);
            credProperties.setProperty("password", password);
            credProperties.setProperty("timeout", timeOut);
            credProperties.setProperty("port", port);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching NetAppApi data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Like the NetAppAPI reader, with an SSL column added. All five columns are required.
     */
    private Properties getStorageAPIData(final String id) {
        Properties credProperties = new Properties();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new Properties();
            }
            String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
            String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
            String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
            String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();
            Row storageApiCredRow = CredentialsUtil.getInstance().getOpStorCredentials(type, credName);
            String userName = storageApiCredRow.get("USERNAME").toString();
            String port = storageApiCredRow.get("PORT").toString();
            String timeOut = storageApiCredRow.get("TIMEOUT").toString();
            String ssl = storageApiCredRow.get("SSL").toString();
            String password = storageApiCredRow.get("PASSWORD").toString();
            credentialName = getCredNOCName(credName);

            credProperties.setProperty("CREDENTIALID", credID);
            credProperties.setProperty("credentialName", credentialName);
            credProperties.setProperty("description", desc);
            credProperties.setProperty("credentialType", type);
            credProperties.setProperty("username", userName);
            credProperties.setProperty("password", password);
            credProperties.setProperty("ssl", ssl);
            credProperties.setProperty("port", port);
            credProperties.setProperty("timeout", timeOut);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching StorageAPI data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Builds a HashMap, not Properties, so null values are allowed. Keys missing from the source
     * map, such as apiKey or model, are stored as null, while port and timeout pass through
     * String.valueOf and become the text null. A null source map gives an empty map even though
     * the credential row exists. A non-String value fails its cast before any put, which also
     * leaves the map empty.
     */
    private Map<Object, Object> getRESTAPIData(final String id) {
        Map<Object, Object> credProperties = new HashMap<Object, Object>();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new HashMap<Object, Object>();
            }
            String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
            String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
            String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
            String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();

            // The values are looked up by credential name in RESTAPIUtil. This reader serves the
            // ACI, IPMI and RESTAPI types.
            Map restCredMap = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(credName);
            if (restCredMap != null) {
                String userName = (String) restCredMap.get("userName");
                String password = (String) restCredMap.get("password");
                String protocol = (String) restCredMap.get("protocol");
                String port = String.valueOf(restCredMap.get("port"));
                String timeout = String.valueOf(restCredMap.get("timeout"));
                String authType = (String) restCredMap.get("authType");
                String apiKey = (String) restCredMap.get("apiKey");
                String model = (String) restCredMap.get("model");
                String apiValue = (String) restCredMap.get("apiValue");
                credentialName = getCredNOCName(credName);

                credProperties.put("CREDENTIALID", credID);
                credProperties.put("credentialName", credentialName);
                credProperties.put("desc", desc);
                credProperties.put("type", type);
                credProperties.put("userName", userName);
                credProperties.put("password", password);
                credProperties.put("protocol", protocol);
                credProperties.put("port", port);
                credProperties.put("timeout", timeout);
                credProperties.put("authType", authType);
                credProperties.put("model", model);
                credProperties.put("apiKey", apiKey);
                credProperties.put("apiValue", apiValue);
            }

        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching RESTAPI data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Produces the same keys and null handling as getRESTAPIData. The source map comes from the
     * framework CredentialManager singleton instead of RESTAPIUtil, and this reader serves only
     * the spaced REST API type.
     */
    private Map<Object, Object> getRESTAPICredDetails(final String id) {
        Map<Object, Object> credProperties = new HashMap<Object, Object>();
        String credentialName = "";
        try {
            DataObject credManDO = CredentialsUtil.getInstance().getCredentialManagerDOusingID(id);
            if (credManDO == null) {
                return new HashMap<Object, Object>();
            }
            String credName = credManDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
            String credID = credManDO.getFirstValue("CredentialManager", "CREDENTIALID").toString();
            String desc = credManDO.getFirstValue("CredentialManager", "DESCRIPTION").toString();
            String type = credManDO.getFirstValue("CredentialManager", "TYPE").toString();

            Map restCredMap = CredentialManager.getInstance().getRESTAPICredentialDetails(credName);
            if (restCredMap != null) {
                String userName = (String) restCredMap.get("userName");
                String password = (String) restCredMap.get("password");
                String protocol = (String) restCredMap.get("protocol");
                String port = String.valueOf(restCredMap.get("port"));
                String timeout = String.valueOf(restCredMap.get("timeout"));
                String authType = (String) restCredMap.get("authType");
                String apiKey = (String) restCredMap.get("apiKey");
                String model = (String) restCredMap.get("model");
                String apiValue = (String) restCredMap.get("apiValue");
                credentialName = getCredNOCName(credName);

                credProperties.put("CREDENTIALID", credID);
                credProperties.put("credentialName", credentialName);
                credProperties.put("desc", desc);
                credProperties.put("type", type);
                credProperties.put("userName", userName);
                credProperties.put("password", password);
                credProperties.put("protocol", protocol);
                credProperties.put("port", port);
                credProperties.put("timeout", timeout);
                credProperties.put("authType", authType);
                credProperties.put("model", model);
                credProperties.put("apiKey", apiKey);
                credProperties.put("apiValue", apiValue);
            }

        } catch (Exception e) {
            OpManagerLogger.printErr(1, "An error occurred while fetching RESTAPI data: " + e.getMessage(), e);
        }
        return credProperties;
    }

    /**
     * Appends _noc to the name. Every caller passes a name already produced by toString, so the
     * result is always the stored name plus that suffix, for example edge-ssh becomes
     * edge-ssh_noc.
     */
    private String getCredNOCName(String name) {
        return name + "_noc";
    }
}
