/*
 * Builds the reply to a file download request received as an XML element. Attributes are read from
 * the request and echoed onto a reply "Element" under a "Root" node. Only when isLicenseDownload
 * is "true" and both fileName and nocPath are present is the file resolved under PureUtils.rootDir
 * and checked to stay inside it. If it does, its parsed XML root and any declared DTD name and
 * encoding are attached to the reply. Otherwise the reply carries a "message" attribute, and the
 * result is wrapped as a DataObject of notification type 13.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NocDownloadHandler implements DataTransferID{

    /**
     * Lazily created by getInstance; public, so code outside this class can read or replace it.
     */
    public static NocDownloadHandler instance = null;

    private NocDownloadHandler() {
    }

    /**
     * Synchronized so concurrent first calls build only one handler.
     */
    public static synchronized NocDownloadHandler getInstance() {
        if(instance == null) {
            instance = new NocDownloadHandler();
        }
        return instance;
    }

    /*
     *  This method returns the file specified in the elem.
     *  Only license file downloads are served; other requests are rejected.
     */
    public DataObject processDownloadRequest(Element elem) {
        Element retroot = null;
        Element elt = null;
        byte b[] = new byte[4096];
        try {
            String errorMessage = null;
            Element rootnode = null;
            String dtdname = null;
            String encoding = null;
            if(elem != null) {
                Properties props = XmlParseUtil.loadAttributes(elem);
                String fileName = (String) props.get("fileName");
                String path = (String) props.get("nocPath");
                String probePath = (String) props.get("probePath");
                String isLicenseDownload = props.getProperty("isLicenseDownload");
                // The flag is compared case-insensitively, so "TRUE" qualifies, but a request with
                // the flag set and no fileName or no nocPath still takes the rejection branch.
                boolean isLicenseDownloadRequest = "true".equalsIgnoreCase(isLicenseDownload) && fileName != null && path != null;
                try {
                    Node n = null;
                    Document doc = XmlParseUtil.createNewDocument();
                    retroot = doc.createElement("Root");
                    Element request = doc.createElement("Element");
                    // Type 13 matches the notification type stamped on the returned DataObject at
                    // the end of the method.
                    request.setAttribute("notificationType", String.valueOf(13));
                    request.setAttribute("fileName", fileName);
                    request.setAttribute("nocPath", path);
                    request.setAttribute("probePath", probePath);
                    request.setAttribute("destFileName", (String) props.get("destFileName"));
                    // Echoed only when the request carried it, so an absent flag stays absent in
                    // the reply.
                    if(isLicenseDownload != null) {
                        request.setAttribute("isLicenseDownload", isLicenseDownload);
                    }
                    if(isLicenseDownloadRequest) {
                    OpManagerLogger.DISTOUT.log("Request to download File : "+path+fileName,1);
                    try {
                        // Parts are joined without adding separators, e.g. rootDir "/opt/om" plus
                        // nocPath "/conf/" plus fileName "lic.xml" gives "/opt/om/conf/lic.xml".
                        String xmlName = PureUtils.rootDir + path + fileName;
                        File file = new File(xmlName);
                        // Canonical paths resolve ".." segments and symbolic links, so a nocPath
                        // such as "/../" leading outside the root is refused and rootnode stays
                        // null.
                        if(!isWithinRootDir(file)) {
                            errorMessage = "Could not download "+path+fileName;
                        }
                        else {
                            encoding = getEncoding(xmlName);
                            dtdname = XmlParseUtil.getDTDName(file);
                            rootnode = XmlParseUtil.getXmlDocument(file, false);
                        }
                    }
                    catch(Exception exp) {
                        // getMessage can be null; the check below then falls back to the generic
                        // message.
                        errorMessage = exp.getMessage();
                        exp.printStackTrace();
                    }
                    // A parse that yields no root and any recorded error both produce a message
                    // instead of content.
                    if(rootnode == null || errorMessage != null) {
                        if(errorMessage == null) {
                            errorMessage = "Could not download "+path+fileName;
                        }
                        request.setAttribute("message", errorMessage);
                    }
                    else {
                        if(dtdname != null) {
                            request.setAttribute("dtdName", dtdname);
                        }
                        if(encoding != null) {
                            request.setAttribute("encoding", encoding);
                        }
                        // The parsed node belongs to another Document, so it is copied into doc
                        // with importNode before it can be appended.
                        Element toAppend = (Element) rootnode.cloneNode(true);
                        n = doc.importNode(toAppend, true);
                        request.appendChild(n);
                    }
                    }
                    else{
                        // Reached for every request that fails the license check above, including
                        // ones missing fileName or nocPath.
                        errorMessage = "Invalid download request.";
                        request.setAttribute("message", errorMessage);
                        OpManagerLogger.DISTERR.fail("Rejected invalid download request in Central Server. Only license file download is supported. fileName : "+fileName+" nocPath : "+path,null);
                    }
                    // The reply element is attached in both the success and the rejection case.
                    retroot.appendChild(request);
                    doc.appendChild(retroot);
                    elt = doc.getDocumentElement();
                }
                catch(Exception e) {
                    // An exception after "Root" was created leaves retroot without a request
                    // child.
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        DataObject dataObject = DataObjectUtil.getDataObject(retroot);
        dataObject.setNotificationType(13);
        return dataObject;
    }

    /**
     * Adding the trailing separator keeps a sibling such as "/opt/om2/x" from matching a root of
     * "/opt/om".
     */
    private static boolean isWithinRootDir(File file) throws IOException {
        String base = new File(PureUtils.rootDir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    // Reads the encoding declared in the first line of the file, if any
    private static String getEncoding(String file) {
        try (BufferedReader in = new BufferedReader(new FileReader(file));) {
            String lineString = in.readLine();
            if (lineString == null || lineString.isEmpty()) {
                return null;
            }
            int i = lineString.lastIndexOf("encoding");
            if (i >= 0) {
                int start = lineString.indexOf('"', i);
                int end = lineString.indexOf('"', start + 1);
                // Without these checks a missing opening quote (start -1) would make the second
                // search begin at index 0.
                if (start == -1 || end == -1 || start >= end) {
                    return null;
                }
                return lineString.substring(start + 1, end);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the name after SYSTEM on the first line containing both "<!DOCTYPE" and "SYSTEM".
     * For <!DOCTYPE Root SYSTEM "conf.dtd">, the cut ends one character before '>', which drops
     * the closing quote. The remaining quote becomes a space and is trimmed, leaving conf.dtd.
     */
    private String getDTDName(File file) {
        String dtdName = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = null;
            while((line = reader.readLine()) != null) {
                if(line.trim().equals("") || line.indexOf("<!DOCTYPE") == -1) {
                    continue;
                }
                int index = line.lastIndexOf("SYSTEM");
                if(index == -1) {
                    continue;
                }
                int lastchar = line.lastIndexOf(">");
                // If the line has no '>', lastchar is -1 and substring throws; the catch below
                // then leaves the result null.
                dtdName = line.substring(index + "SYSTEM".length(), lastchar - 1);
                dtdName = dtdName.replace('\'', ' ');
                dtdName = dtdName.replace('"', ' ');
                dtdName = dtdName.trim();
                break;
            }
            reader.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return dtdName;
    }
}
