/*
 * Sends and receives data between this side and a remote server over HTTP, using two servlet URLs
 * built from the stored host and port. `initialize` must run before `write`, `read`,
 * `postArchives` or `readFiles`, since the URL fields stay null until then;
 * `checkWebServerConnection` builds its own request URL. Object exchange serializes `DataObject`s
 * into the request body and deserializes the reply through `readBytesFromStream`, while archive
 * transfer streams zip files up or saves downloaded files under a region folder. Each request
 * opens its own connection via `openConnection` and closes it in a finally block. The static
 * `SPPRegionalSession` flags are checked before each transfer method touches the network.
 */
package com.me.opmanager.extranet.remote.communication.http.probe;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Element;

public class SPPHttpRequest implements SPPRegionalCommIfc {

    /**
     * Servlet path appended to the request URL used by `write`, `read` and
     * `checkWebServerConnection` for serialized object exchange.
     */
    private String normalServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener";
    /**
     * Servlet path appended to the archive URL used by `postArchives` for uploads and by
     * `readFiles` for downloads.
     */
    private String archiveServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector";
    private String serverAddress = null;
    private int serverPort = -1;
    /**
     * Both URL strings stay null until `formReqURL` and `formArchiveURL` run, so transfers made
     * before `initialize` have no target.
     */
    private String normalUrlStr = null;
    private String archiveURLStr = null;

    /**
     * Only stores the address and port; no URL is built and no connection is made here.
     */
    public SPPHttpRequest(String serverAddress, int port) {
        this.serverAddress = serverAddress;
        this.serverPort    = port;
    }

    /**
     * The properties argument is not read; both URLs are derived from the constructor values and
     * true is returned unless forming a URL throws.
     */
    public boolean initialize(Properties params) throws CommunicationException {
        formReqURL();
        formArchiveURL();
        return true;
    }

    /**
     * The URL gets an explicit http handler from `DefaultURLStreamHandlerFactory`, and the
     * connection goes through the proxy from `EEProxyServerUtil`. Output is enabled so callers can
     * send a body, and the connect and read timeouts come from `OpmCommonUtil`; `read` later
     * raises the read timeout.
     */
    private HttpURLConnection openConnection(String urlStr) throws Exception{
        URL urlObj = new URL(null, urlStr, new DefaultURLStreamHandlerFactory().createURLStreamHandler("http"));
        HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection(EEProxyServerUtil.getInstance().getProxy());
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setConnectTimeout(OpmCommonUtil.getConnectTimeout());
        connection.setReadTimeout(OpmCommonUtil.getReadTimeout());
        // The region ID is URL-encoded as UTF-8 before it becomes a header, so a value such as
        // "east 1" is sent as "east+1".
        connection.setRequestProperty("regionID", URLEncoder.encode(NOCServerCommAPI.getInstance().getRegionID(), "UTF-8"));
        EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(connection);
        return connection;
    }

    /**
     * Posts the given `DataObject` with Java serialization as an octet-stream body and returns the
     * `DataObject` the server sends back. It returns null when the reply body is empty, and it
     * raises `CommunicationException` for any failure.
     */
    public DataObject write(DataObject dataObject) throws CommunicationException {
        // Both session flags block the call before any connection is opened, so a failed upgrade
        // or a halt stops all traffic from this method.
        if(SPPRegionalSession.isUpgradeFailed) {
            throw new CommunicationException("Last Upgrade got failed so communication blocked");
        }
        if(SPPRegionalSession.haltCommunication) {
            throw new CommunicationException("Communication halted");
        }
        // A missing auth key is filled from `NOCServerCommAPI`, so the `authKey` header below is
        // normally set and the stored object carries the key.
        if (dataObject.getAuthKey() == null) {
                dataObject.setAuthKey(NOCServerCommAPI.getInstance().getAuthKey());
        }
        dataObject.getDataPriority();
        String key  = dataObject.getAuthKey();
        DataObject dataObj = null;
        String url= normalUrlStr;
        ITOMObjectInputStream ois = null;
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url);
            if(connection == null) {
                return null;
            }
            connection.setRequestMethod("POST");
            if (key != null) {
                connection.setRequestProperty("authKey", key);
            }
            connection.setRequestProperty("method", "Post");
            connection.setRequestProperty("Content-Type","application/octet-stream");
            ObjectOutputStream oos = new ObjectOutputStream(connection.getOutputStream());
            oos.writeObject( dataObject );
            oos.flush();
            // The object stream is closed before `getInputStream` so that the whole body is sent
            // before the reply is requested.
            oos.close();
            InputStream res = connection.getInputStream();
            // A reply carrying `SERVER_ROLE` equal to `STANDBY` is thrown away even though it
            // arrived, and the caller gets a `CommunicationException`.
            if(connection.getHeaderField("SERVER_ROLE")!=null && connection.getHeaderField("SERVER_ROLE").equals("STANDBY")){
                throw new Exception("Server in standby mode");
            }
            // `readBytesFromStream` returns null for an empty body or a read error, and in either
            // case `dataObj` stays null.
            byte[]byteArray = readBytesFromStream(res);
            if(byteArray != null){
                ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
                ois = new ITOMObjectInputStream(bis);
                // The reader is given the `DataObject` class name before `readObject`, and the
                // cast then turns any other reply type into a `ClassCastException`, which the
                // catch below wraps.
                ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
                Object object = ois.readObject();
                dataObj = (DataObject) object;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CommunicationException( ex.toString() );
        }
        finally{
            // Errors while closing are swallowed so they cannot replace the result or the
            // exception already being thrown.
            try {
                if (ois != null) {
                    ois.close();
                }
                closeConnection(connection);
            }
            catch (Exception e){
            }
        }
        return dataObj;
    }

    /**
     * Same upload as the three-argument form, with no extra headers.
     */
    public boolean postArchives(File archiveFile, String path) throws CommunicationException {
        return postArchives(archiveFile, path, null);
    }

    /**
     * Uploads the file found at `path` plus the archive's name as a zip body and returns true once
     * the server's reply stream opens. Any failure becomes `CommunicationException`, so false is
     * returned only if `openConnection` gives null.
     */
    public boolean postArchives(File archiveFile, String path, Properties filePropertiesToSend) throws CommunicationException {
        if (SPPRegionalSession.isUpgradeFailed) {
            throw new CommunicationException("Last Upgrade got failed so communication blocked");
        }

        if (SPPRegionalSession.haltCommunication) {
            throw new CommunicationException("Communication halted");
        }

        HttpURLConnection connection = null;
        BufferedOutputStream bos = null;
        InputStream fis = null;
        try {
            String url = this.archiveURLStr;
            connection = openConnection(url);
            if (connection == null) {
                return false;
            }
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            connection.setRequestProperty("FILENAME", archiveFile.getName());
            // Each extra property becomes a request header and can replace `Content-Type` or
            // `FILENAME` set above. `authKey` is set afterwards, so it always comes from
            // `NOCServerCommAPI`.
            if (filePropertiesToSend != null && !filePropertiesToSend.isEmpty()) {
                for (Object propertyName : filePropertiesToSend.keySet()) {
                    connection.setRequestProperty(propertyName.toString(), filePropertiesToSend.getProperty(propertyName.toString()));
                }
            }
            connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());
            bos = new BufferedOutputStream(connection.getOutputStream());

            // `path` and the file name are joined with no separator, so `path` must already end
            // with one, e.g. "archives/" plus "a.zip".
            String fileName = FileHandler.getFilePath(path + archiveFile.getName());
            FileHandler archiveFileHandle = new FileHandler(fileName);
            fis = archiveFileHandle.getInputStream();
            byte[] bytes = null;
            // With storage type 2 the buffer is sized from the handler's file length; otherwise it
            // is sized from `available()`. The loop checks for a zero-length buffer because
            // reading into an empty array returns 0, not -1, and would never end.
            if (FileHandler.getFileStorageType() == 2) {
                bytes = new byte[(int) archiveFileHandle.length()];
            } else {
                bytes = new byte[fis.available()];
            }
            int i = 0;
            while (bytes.length > 0 && (i = fis.read(bytes)) != -1) {
                bos.write(bytes, 0, i);
            }
            bos.flush();
            // Opening the reply stream is what completes the request; an HTTP error status makes
            // this throw, and the upload then fails.
            InputStream in = connection.getInputStream();
            in.close();
        } catch (Exception ex) {
            throw new CommunicationException(ex.toString());
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (fis != null) {
                    fis.close();
                }
                closeConnection(connection);
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Downloads pending files one request at a time into the "files/region" folder and passes each
     * saved file to `RegionalFileDataHandler`. It stops when the server answers with the no-files
     * text.
     */
    public void readFiles() throws CommunicationException {

        if(SPPRegionalSession.isUpgradeFailed) {
            throw new CommunicationException("Last Upgrade got failed so communication blocked");
        }

        if (SPPRegionalSession.haltCommunication) {
            throw new CommunicationException("Communication halted");
        }

        HttpURLConnection connection = null;
        boolean noFilesFound = false;
        // Keep fetching one file per request until the server reports there are none left
        while (!noFilesFound) {
            try {
                // A fresh connection is made on each pass and closed in the outer finally block.
                // An exception ends the whole loop, so files not yet fetched wait for the next
                // call.
                connection = openConnection(archiveURLStr);
                if (connection == null) {
                    return;
                }
                connection.setRequestMethod("POST");
                connection.setRequestProperty("method", "Get");
                connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // The region folder is created through `FileHandler`, and again with
                // `java.io.File` below if it still does not exist.
                String folderDirectory = FileHandler.getFilePath("files"+ File.separator +"region");
                FileHandler zipHandler = new FileHandler(folderDirectory);
                if (!zipHandler.exists()) {
                    zipHandler.mkdirs();
                }

                FileOutputStream fileOutputStream = null;
                try (InputStream inputStream = connection.getInputStream()){
                    File directory = new File(folderDirectory);
                    if (!directory.exists()) {
                        directory.mkdir();
                    }
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    String fileName = null;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        // The end marker is found only when a single read returns exactly that
                        // text in the platform charset, for example a 15-byte reply "No files
                        // found.".
                        String chunk = new String(buffer, 0, bytesRead);
                        if (chunk.equals("No files found.")) {
                            noFilesFound = true;
                            break;
                        }
                        if (fileName == null) {
                            // The file name is taken from `Content-Disposition` after "filename=",
                            // with quotes stripped, so `attachment; filename="r1.zip"` gives
                            // r1.zip. A missing header throws and ends the download loop.
                            fileName = connection.getHeaderField("Content-Disposition").split("filename=")[1].replace("\"", "").trim();
                            String targetFile = FileHandler.getFilePath("files"+ File.separator +"region" + File.separator + fileName);
                            // Both paths are made canonical and the target must lie strictly
                            // inside the region folder, so a name such as "../x.zip" resolves
                            // outside it and is rejected.
                            String canonicalDir = new File(folderDirectory).getCanonicalPath();
                            String canonicalFile = new File(targetFile).getCanonicalPath();
                            if (!canonicalFile.startsWith(canonicalDir + File.separator)) {
                                throw new Exception("Invalid file path: " + fileName);
                            }
                            // The output file is opened only on the first chunk; later chunks of
                            // the same reply are appended through the same stream.
                            fileOutputStream = (FileOutputStream) new FileHandler(targetFile).getOutputStream();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.write(buffer, 0, bytesRead);
                        }
                    }
                    // A file is handed on for processing, with its name in a `fileName` property,
                    // only if bytes were written and the reply was not the end marker. An empty
                    // body writes nothing and leaves the loop running.
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                        if (!noFilesFound) {
                            Properties prop = new Properties();
                            prop.setProperty("fileName", fileName);
                            RegionalFileDataHandler.getInstance().setRequest(prop);
                        }
                    }
                } catch (IOException ee) {
                    // The `IOException` is rethrown so the outer catch turns it into
                    // `CommunicationException`.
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
            }finally {
                closeConnection(connection);
            }
        }
    }

    /**
     * Asks the server for a pending `DataObject` by posting with header `method` set to Get and no
     * body. It returns the deserialized reply, or null when the body is empty.
     */
    public DataObject read() throws CommunicationException {
        if(SPPRegionalSession.isUpgradeFailed) {
            throw new CommunicationException("Last Upgrade got failed so communication blocked");
        }

        if(SPPRegionalSession.haltCommunication) {
            throw new CommunicationException("Communication halted");
        }

        DataObject dataObject = null;
        HttpURLConnection connection = null;
        ITOMObjectInputStream ois = null;
        try {
            connection = openConnection(normalUrlStr);
            if(connection == null) {
                    return null;
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("method", "Get");
            connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());
            connection.setRequestProperty("Content-Type","application/octet-stream");
            int readTimeout = OpmCommonUtil.getReadTimeout();
            // The read timeout is at least 90000 ms: a configured 30000 becomes 90000, while
            // 120000 is kept.
            readTimeout = readTimeout > 90000 ? readTimeout : 90000;
            connection.setReadTimeout(readTimeout);
            InputStream res = connection.getInputStream();
            byte[]byteArray = readBytesFromStream(res);
            if(byteArray != null){
                ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
                ois = new ITOMObjectInputStream(bis);
                ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
                Object object = ois.readObject();
                dataObject = (DataObject) object;
            }
        }catch (Exception e){
            throw new CommunicationException( e.toString() );
        }finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                closeConnection(connection);
            }catch (Exception e){}
        }

        return dataObject;
    }

    /**
     * Tests whether the server answers and accepts this side. An empty result means success;
     * otherwise `errMsg` holds `serverType`, a colon and a localized message, with `exception`
     * added when one was thrown. No exception escapes, and null is returned only when
     * `openConnection` gives null.
     */
    public Properties checkWebServerConnection(DataObject dObj, String serverType) {
        Properties toRet = new Properties();
        InputStream content = null;
        BufferedReader in = null;
        ITOMObjectInputStream ois = null;
        ObjectOutputStream oos = null;
        HttpURLConnection connection = null;
        DataObject dataObj =null;
        try {
            // The request URL is rebuilt here so the check works even before `initialize` has run.
            formReqURL();
            connection = openConnection(normalUrlStr);
            if(connection == null) {
                return null;
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());
            connection.setRequestProperty("method", "Post");
            connection.setRequestProperty("Content-Type","application/octet-stream");
            oos = new ObjectOutputStream(connection.getOutputStream());
            oos.writeObject(dObj);
            oos.flush();
            InputStream res = connection.getInputStream();
            if(connection.getHeaderField("SERVER_ROLE")!=null && connection.getHeaderField("SERVER_ROLE").equals("STANDBY")){
                throw new Exception("Server in standby mode");
            }
            byte[]byteArray = readBytesFromStream(res);
            if(byteArray != null){
                ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
                ois = new ITOMObjectInputStream(bis);
                ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
                Object object = ois.readObject();
                dataObj = (DataObject) object;
            }
               // Success requires the reply root's first child to carry `isValidProbe` equal to
               // "true". A missing attribute yields "" and is reported as unreachable, and a
               // missing child throws into the generic catch.
               if(dataObj!=null){
            Element root = dataObj.getElementData();
            Element ele  = XmlParseUtil.getFirstChild(root);
            String isValidProbe = ele.getAttribute("isValidProbe");
            if(!"true".equals(isValidProbe)){
                toRet.put("errMsg",serverType+":"+NmsUtil.GetString("webclient.settings.probe.unreachable"));
            }
               }else{
                   toRet.put("errMsg",serverType+":"+NmsUtil.GetString("webclient.settings.probe.unreachable"));
               }
        }catch(UnknownHostException e) {
            toRet.put("errMsg",serverType+":"+NmsUtil.GetString("UnableToStartMessage_inetaddress_not_resolved"));
            toRet.put("exception", e);
            e.printStackTrace();
        }catch(Exception e){
            toRet.put("errMsg",serverType+":"+NmsUtil.GetString("webclient.settings.probe.unreachable"));
            toRet.put("exception", e);
            e.printStackTrace();
        } finally {
            // Each close is in its own try, so a failure closing one resource does not skip the
            // others.
            try {
                if (ois != null)ois.close();
            } catch (Exception e) {
            }
            try {
                if (oos != null)oos.close();
            } catch (Exception e) {
            }
            try{
                closeConnection(connection);
            }catch (Exception e){}
        }
        return toRet;
    }

    /**
     * Nothing is held between calls, since each request opens and closes its own connection, so
     * there is nothing to release.
     */
    public void shutdown() throws CommunicationException {
    }

    /**
     * Null-safe, so the finally blocks can call it even when opening the connection failed.
     */
    private void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private void formReqURL() throws CommunicationException {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("http://");
            sb.append(this.serverAddress);
            sb.append(":");
            sb.append(this.serverPort);
            sb.append(this.normalServlet);
        }
        catch (Exception e) {
            throw new CommunicationException(e.getMessage());
        }
        this.normalUrlStr = sb.toString();
    }

    /**
     * Same form as `formReqURL`, but ends with the archive servlet path used for file upload and
     * download.
     */
    private void formArchiveURL() throws CommunicationException {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("http://");
            sb.append(this.serverAddress);
            sb.append(":");
            sb.append(this.serverPort);
            sb.append(this.archiveServlet);
        }
        catch (Exception e) {
            throw new CommunicationException(e.getMessage());
        }
        this.archiveURLStr = sb.toString();
    }

    private void readAndWriteTheIS(InputStream is){
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            br.close();
        }catch(Exception ex){
            System.err.println("Exception while reading the XML "+ ex);
        }
    }

    /**
     * Reads the stream one byte at a time into a list of boxed bytes, then copies them into an
     * array of the same size, so a 3-byte body gives a 3-element array. It returns null both for
     * an empty stream and after any exception, so callers cannot tell the two apart.
     */
    private byte[] readBytesFromStream(InputStream is) {
        ArrayList byteList = new ArrayList();
        int c;
        byte[] bytes = null;
        try {
            while ((c = is.read()) != -1) {
                byteList.add(new Byte((byte) c));
            }
            if (byteList.isEmpty()) {
                return null;
            }
            int size = byteList.size();
            bytes = new byte[size];
            for (int i = 0; i < size; i++) {
                bytes[i] = ((Byte) byteList.get(i)).byteValue();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return bytes;
    }
}
