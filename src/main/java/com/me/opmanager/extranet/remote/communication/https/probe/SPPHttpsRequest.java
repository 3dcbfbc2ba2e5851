/*
 * Exchanges data between this side and a remote server over HTTPS through two servlet endpoints
 * built from the server address and port: one for serialized DataObject requests and replies, one
 * for uploading and downloading archive files. initialize must run before write, read,
 * postArchives or readFiles, because it builds the two URL strings those methods use. Requests to
 * the servlets go through openConnection, which applies the proxy, the host name verification
 * setting, timeouts and a regionID header. write, read, postArchives and readFiles first refuse to
 * run while the shared SPPRegionalSession upgrade-failed or halt flags are set, then add an
 * authKey header and a method header telling the servlet the direction. Object replies are
 * buffered fully in memory and read back through ITOMObjectInputStream; checkWebServerConnection
 * reuses the same exchange as a reachability test that reports problems as messages in a
 * Properties.
 */
package com.me.opmanager.extranet.remote.communication.https.probe;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalFileDataHandler;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.w3c.dom.Element;

public class SPPHttpsRequest implements SPPRegionalCommIfc
{
	/**
	 * Servlet path appended to the base address for DataObject exchange, used by write, read and
	 * checkWebServerConnection.
	 */
	private String normalServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener";
    /**
     * Servlet path used both to upload archives (postArchives) and to download region files
     * (readFiles).
     */
    private String archiveServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector";
    private String serverAddress = null;
    private int serverPort = -1;
    /**
     * Stays null until formReqURL runs, through initialize or checkWebServerConnection.
     */
    private String normalUrlStr = null;
    private String archiveURLStr = null;
    /**
     * Handed to EEFrameworkUtil.setHNV for every servlet connection; the two-argument constructor
     * leaves it false.
     */
    private boolean skipItomHNV = false;

    /**
     * Only stores the target; the request URLs are not built until initialize is called.
     */
    public SPPHttpsRequest(String serverAddress, int port, boolean skipItomHNV) {
        this.serverAddress = serverAddress;
        this.serverPort = port;
        this.skipItomHNV = skipItomHNV;
    }

    public SPPHttpsRequest(final String serverAddress, final int port) {
        this.serverAddress = serverAddress;
        this.serverPort = port;
    }
    /**
     * params is not read; both URL strings are built from the address and port given to the
     * constructor, and true is returned unless building throws.
     */
    public boolean initialize(final Properties params) throws CommunicationException {
        this.formReqURL();
        this.formArchiveURL();
        return true;
    }

    private HttpsURLConnection openConnection(String urlStr) throws Exception {
        // The https handler is supplied explicitly from DefaultURLStreamHandlerFactory instead of
        // being looked up from the URL's protocol.
        final URL urlObj = new URL(null, urlStr, new DefaultURLStreamHandlerFactory().createURLStreamHandler("https"));
        final HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection(EEProxyServerUtil.getInstance().getProxy());
        EEFrameworkUtil.setHNV(connection, skipItomHNV);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setConnectTimeout(OpmCommonUtil.getConnectTimeout());
        connection.setReadTimeout(OpmCommonUtil.getReadTimeout());
        // The region ID is URL-encoded as UTF-8 before going into a header, so for example "Region
        // 1" is sent as "Region+1".
        connection.setRequestProperty("regionID", URLEncoder.encode(NOCServerCommAPI.getInstance().getRegionID(), "UTF-8"));
        EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(connection);
        return connection;
    }

    /**
     * Sends one DataObject as a Java-serialized POST body and returns the DataObject the server
     * sends back. Returns null when the reply body is empty or cannot be deserialized, while
     * connection, send and standby failures surface as CommunicationException carrying the cause's
     * text.
     */
    public DataObject write(final DataObject dataObject) throws CommunicationException
    {
        if (SPPRegionalSession.isUpgradeFailed) {
            throw new CommunicationException("Last Upgrade got failed so communication blocked");
        } else if (SPPRegionalSession.haltCommunication) {
            throw new CommunicationException("Communication halted");
        } else if (dataObject.getAuthKey() == null) {
            dataObject.setAuthKey(NOCServerCommAPI.getInstance().getAuthKey());
        }
        dataObject.getDataPriority();
        final String key = dataObject.getAuthKey();
        DataObject dataObj = null;
        final String url = this.normalUrlStr;
        ITOMObjectInputStream ois = null;
        HttpsURLConnection connection = null;
        try {
            connection = this.openConnection(url);
            if (connection == null) {
                return null;
            }
            connection.setRequestMethod("POST");
            // If no key could be obtained at all, the authKey header is simply not sent.
            if (key != null) {
                connection.setRequestProperty("authKey", key);
            }
            connection.setRequestProperty("method", "Post");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The object stream is closed before getInputStream so the whole request body is
            // written before the reply is requested.
            final ObjectOutputStream oos = new ObjectOutputStream(connection.getOutputStream());
            oos.writeObject(dataObject);
            oos.flush();
            oos.close();
            // getInputStream sends the request and waits for the reply; an HTTP error status makes
            // it throw, which the outer catch turns into a CommunicationException.
            final InputStream res = connection.getInputStream();
            // A server that reports SERVER_ROLE STANDBY is treated as a failure and its reply body
            // is not read.
            if (connection.getHeaderField("SERVER_ROLE") != null && connection.getHeaderField("SERVER_ROLE").equals("STANDBY")) {
                throw new Exception("Server in standby mode");
            }
            final byte[] byteArray = readBytesFromStream(res);
            if (byteArray != null) {
                // Deserialization errors are only printed here, so a malformed reply yields null
                // rather than an exception.
                try {
                        final ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
                        ois = new ITOMObjectInputStream(bis);
                        ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
                        final Object object = ois.readObject();
                        dataObj = (DataObject) object;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            throw new CommunicationException(e2.toString());
        } finally {
            // Close errors are swallowed so they cannot replace the result or the exception
            // already being thrown.
            try {
                if (ois != null) {
                    ois.close();
                }
                closeConnection(connection);
            } catch (Exception ex2) {
            }
        }
        return dataObj;
    }

    /**
     * Same upload with no extra headers.
     */
    public boolean postArchives(final File archiveFile, final String path) throws CommunicationException {
        return this.postArchives(archiveFile, path, null);
    }

    /**
     * Uploads the named archive as a raw application/zip body. Returns false only when
     * openConnection returns null, true once the server has accepted the body, and throws
     * CommunicationException on any other failure.
     */
    public boolean postArchives(final File archiveFile, final String path, final Properties filePropertiesToSend) throws CommunicationException {
        if (SPPRegionalSession.isUpgradeFailed) {
            throw new CommunicationException("Last Upgrade got failed so communication blocked");
        } else if (SPPRegionalSession.haltCommunication) {
            throw new CommunicationException("Communication halted");
        }
        HttpsURLConnection connection = null;
        BufferedOutputStream bos = null;
        InputStream fis = null;
        try {
            final String url = this.archiveURLStr;
            connection = this.openConnection(url);
            if (connection == null) {
                return false;
            }
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            // Only the bare file name is sent; the local directory in path is not.
            connection.setRequestProperty("FILENAME", archiveFile.getName());
            // Each caller property becomes a request header; they are set before authKey, so a
            // property named authKey is overwritten by the line below.
            if (filePropertiesToSend != null && !filePropertiesToSend.isEmpty()) {
                final Iterator<Object> sysProperties = filePropertiesToSend.keySet().iterator();
                while (sysProperties.hasNext()) {
                    final Object propertyName = sysProperties.next();
                    connection.setRequestProperty(propertyName.toString(), filePropertiesToSend.getProperty(propertyName.toString()));
                }
            }
            connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());
            bos = new BufferedOutputStream(connection.getOutputStream());
            // path is joined to the name with no separator, so it must end with one: "archives/" +
            // "a.zip" gives "archives/a.zip", but "archives" would give "archivesa.zip".
            final String fileName = FileHandler.getFilePath(path + archiveFile.getName());
            final FileHandler archiveFileHandle = new FileHandler(fileName);
            fis = archiveFileHandle.getInputStream();
            byte[] bytes = null; 
            // For storage type 2 the buffer is sized from the handler's length; otherwise from
            // what the stream reports as available. A zero-length buffer skips the copy loop and
            // sends an empty body.
            if (FileHandler.getFileStorageType() == 2) {
                bytes = new byte[(int) archiveFileHandle.length()];
            } else  {
            	bytes = new byte[fis.available()];
			}
            // Each pass writes exactly the number of bytes the last read returned, until the
            // stream reports end of input.
            for (int i = 0; bytes.length > 0 && (i = fis.read(bytes)) != -1;) {
                bos.write(bytes, 0, i);
            }
            bos.flush();
            // Opening the reply completes the request and makes an HTTP error status throw; the
            // body itself is not needed.
            final InputStream in = connection.getInputStream();
            in.close();
        } catch (Exception e2) {
            throw new CommunicationException(e2.toString());
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (fis != null) {
                    fis.close();
                }
                closeConnection(connection);
            } catch (Exception ex2) {
            }
        }
        return true;
    }

    /**
     * Downloads region files one per request into files/region, looping until the server answers
     * with the "No files found." text. Each completed file's name is handed to
     * RegionalFileDataHandler; any failure ends the loop with a CommunicationException.
     */
    public void readFiles() throws CommunicationException {
        if (SPPRegionalSession.isUpgradeFailed) {
            throw new CommunicationException("Last Upgrade got failed so communication blocked");
        } else if (SPPRegionalSession.haltCommunication) {
            throw new CommunicationException("Communication halted");
        }

        HttpsURLConnection connection = null;
        boolean noFilesFound = false;

        while (!noFilesFound){
            try{
                connection = openConnection(archiveURLStr);
                if(connection==null){
                    return;
                }
                connection.setRequestMethod("POST");
                connection.setRequestProperty("method", "Get");
                connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // The target folder is resolved through FileHandler and created if missing, then
                // checked again with java.io.File below.
                String folderDirectory = FileHandler.getFilePath("files" + File.separator + "region");
                FileHandler zipHandler = new FileHandler(folderDirectory);
                if (!zipHandler.exists()) {
                    zipHandler.mkdirs();
                }

                FileOutputStream fileOutputStream = null;

                String fileName = null;

                try (InputStream inputStream = connection.getInputStream()) {
                    File directory = new File(folderDirectory);
                    if (!directory.exists()) {
                        directory.mkdir();
                    }
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        // The end marker is recognised only when a single read returns exactly
                        // that text, for example a 15-byte read of "No files found."; the chunk is
                        // decoded with the platform charset.
                        String chunk = new String(buffer, 0, bytesRead);
                        if (chunk.equals("No files found.")) {
                            noFilesFound = true;
                            break;
                        }
                        // The name is taken once, on the first chunk, from Content-Disposition:
                        // attachment; filename="r1.zip" splits to "r1.zip" with quotes, which
                        // replace and trim turn into r1.zip. A missing header throws and ends the
                        // loop.
                        if (fileName == null) {
                            fileName = connection.getHeaderField("Content-Disposition").split("filename=")[1].replace("\"", "").trim();
                            String targetFile = FileHandler.getFilePath("files" + File.separator + "region" + File.separator + fileName);
                            // Both paths are made canonical and the file must lie under the folder
                            // plus a separator, so a name such as "../x.zip" that resolves outside
                            // it is rejected before anything is written.
                            String canonicalDir = new File(folderDirectory).getCanonicalPath();
                            String canonicalFile = new File(targetFile).getCanonicalPath();
                            if (!canonicalFile.startsWith(canonicalDir + File.separator)) {
                                throw new Exception("Invalid file path: " + fileName);
                            }
                            FileHandler fileHandler = new FileHandler(targetFile);
                            // The cast requires FileHandler to return a FileOutputStream for this
                            // path.
                            fileOutputStream = (FileOutputStream) fileHandler.getOutputStream();

                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.write(buffer, 0, bytesRead);
                        }
                    }

                    // The stream is closed before notification so the handler sees the complete
                    // file; the second close in finally has no effect on an already closed
                    // FileOutputStream.
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                        if(!noFilesFound){
                            Properties prop = new Properties();
                            prop.setProperty("fileName",fileName);
                            RegionalFileDataHandler.getInstance().setRequest(prop);
                        }
                    }
                } catch (IOException ee) {
                    ee.printStackTrace();
                    throw ee;
                } finally {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new CommunicationException(e.toString());
            } finally {
                // Each loop pass uses a fresh connection and disconnects it, whether the pass
                // succeeded or threw.
                closeConnection(connection);
            }
        }    
    }

    /**
     * Asks the server for a pending DataObject and returns it, or null when the reply body is
     * empty. Unlike write, a reply that fails to deserialize becomes a CommunicationException.
     */
    public DataObject read() throws CommunicationException {
        if (SPPRegionalSession.isUpgradeFailed) {
            throw new CommunicationException("Last Upgrade got failed so communication blocked");
        } else if (SPPRegionalSession.haltCommunication) {
            throw new CommunicationException("Communication halted");
        }
        DataObject dataObject = null;
        final String url = this.normalUrlStr;
        HttpsURLConnection connection = null;
        ITOMObjectInputStream ois = null;
        try {
            connection = this.openConnection(url);
            if (connection == null) {
                return null;
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("method", "Get");
            connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            //Adding extra time to the read timeout for waiting for the request.
            int timeout = OpmCommonUtil.getReadTimeout();
            // Raises the read timeout to at least 90000 ms: a configured 30000 becomes 90000,
            // while 120000 is kept.
            if (timeout <= 90000) {
                timeout = 90000;
            }
            connection.setReadTimeout(timeout);
            final InputStream res = connection.getInputStream();
            final byte[] byteArray = readBytesFromStream(res);
            if (byteArray != null) {
                final ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
                ois = new ITOMObjectInputStream(bis);
                ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
                final Object object = ois.readObject();
                dataObject = (DataObject) object;
            }
        } catch (Exception e) {
            throw new CommunicationException(e.toString());
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                closeConnection(connection);
            } catch (Exception ex) {
            }
        }
        return dataObject;
    }

	/**
	 * Nothing is held between calls, since each request opens and disconnects its own connection.
	 */
	@Override
    public void shutdown() throws CommunicationException {
        return;
    }

    private void closeConnection(final HttpsURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void formReqURL() throws CommunicationException {
        final StringBuffer sb = new StringBuffer();
        try {
            sb.append("https://");
            sb.append(this.serverAddress);
            sb.append(":");
            sb.append(this.serverPort);
            sb.append(this.normalServlet);
        } catch (Exception ex) {
            throw new CommunicationException(ex.getMessage());
        }
        this.normalUrlStr = sb.toString();
    }

    /**
     * Same construction as formReqURL but ending in the FileCollector servlet path.
     */
    private void formArchiveURL() throws CommunicationException {
        final StringBuffer sb = new StringBuffer();
        try {
            sb.append("https://");
            sb.append(this.serverAddress);
            sb.append(":");
            sb.append(this.serverPort);
            sb.append(this.archiveServlet);
        } catch (Exception ex) {
            throw new CommunicationException(ex.getMessage());
        }
        this.archiveURLStr = sb.toString();
    }

    /**
     * Reads the stream one byte at a time into a list, then copies it into an array. Returns null
     * both for an empty stream and for a read error, so callers treat either as no reply.
     */
    private byte[] readBytesFromStream(final InputStream is) {
        final ArrayList byteList = new ArrayList();
        try {
            int c = 0;
            while ((c = is.read()) != -1) {
                byteList.add(new Byte((byte) c));
            }
            if (byteList.isEmpty()) {
                return null;
            }
            final int size = byteList.size();
            final byte[] bytes = new byte[size];
            for (int i = 0; i < size; ++i) {
                bytes[i] = (Byte) byteList.get(i);
            }
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void readAndWriteTheIS(final InputStream is) {
        try {
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            br.close();
        } catch (Exception ex) {
            System.err.println("Exception while reading the XML " + ex);
        }
    }

    /**
     * Tests whether the server answers as a valid probe. Returns an empty Properties on success;
     * otherwise errMsg holds serverType, a colon and a localized message, and exception holds the
     * cause when one was thrown. Returns null only if openConnection returns null.
     */
    public Properties checkWebServerConnection(DataObject dObj, String serverType) {
        Properties toRet = new Properties();
        InputStream content = null;
        BufferedReader in = null;
        ITOMObjectInputStream ois = null;
        ObjectOutputStream oos = null;
        HttpsURLConnection connection = null;
        DataObject dataObj = null;
        try {
            // A first connection to the bare base address is passed to
            // OPMCertificateManager.trustCertificateFromURLConnection before the real request; any
            // error here is only printed.
            connection = (HttpsURLConnection) new URL("https://" + this.serverAddress + ":" + this.serverPort).openConnection(EEProxyServerUtil.getInstance().getProxy());
            EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(connection);
            OPMCertificateManager.getInstance().trustCertificateFromURLConnection(connection, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The request URL is rebuilt here, so this check works even when initialize was never
            // called.
            this.formReqURL();
            connection = this.openConnection(this.normalUrlStr);
            if (connection == null) {
                return null;
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());
            connection.setRequestProperty("method", "Post");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            oos= new ObjectOutputStream(connection.getOutputStream());
            oos.writeObject(dObj);
            oos.flush();
            InputStream res = connection.getInputStream();
            if (connection.getHeaderField("SERVER_ROLE") != null && connection.getHeaderField("SERVER_ROLE").equals("STANDBY"))
            {
                throw new Exception("Server in standby mode");
            }
            byte[] byteArray = readBytesFromStream(res);
            if (byteArray != null) {
                final ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
                ois = new ITOMObjectInputStream(bis);
                ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
                Object object = ois.readObject();
                dataObj = (DataObject) object;
            }
            // Success requires the first child of the reply's root element to carry
            // isValidProbe="true"; an empty reply gets the same unreachable message, and a root
            // with no child throws and is caught below with that message too.
            if(dataObj!=null){
                 Element root = dataObj.getElementData();
                 Element ele = XmlParseUtil.getFirstChild(root);
                 String isValidProbe = ele.getAttribute("isValidProbe");
                 if(!"true".equals(isValidProbe)){
                     toRet.put("errMsg" ,serverType+":"+ NmsUtil.GetString("webclient.settings.probe.unreachable"));
                 }
            }else{
                    toRet.put("errMsg" ,serverType+":"+ NmsUtil.GetString("webclient.settings.probe.unreachable"));
            }
        } catch (UnknownHostException e) {
            toRet.put("errMsg",serverType+":"+ NmsUtil.GetString("UnableToStartMessage_inetaddress_not_resolved"));
            toRet.put("exception", e);
            e.printStackTrace();
        } catch (SSLHandshakeException e) {
            toRet.put("errMsg" ,serverType+":"+ NmsUtil.GetString("webclient.settings.probe.certissue"));
            toRet.put("exception", e);
            e.printStackTrace();
        } catch (Exception e) {
            toRet.put("errMsg",serverType+":"+ NmsUtil.GetString("webclient.settings.probe.unreachable"));
            toRet.put("exception", e);
            e.printStackTrace();
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception ex) {}
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (Exception ex) {}
            try {
                closeConnection(connection);
            } catch (Exception ex) {}
        }
        return toRet;
    }
}
