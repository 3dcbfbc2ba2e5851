/*
 * Opens a probe-to-central HTTPS channel. It first tries to trust the central server's
 * certificate, then calls an unauthenticated connection-check servlet through the configured proxy
 * and scans the response text for the central's state. open returns a new SPPHttpsRequest for the
 * same host, port and hostname-verification flag only if one line has both "Successfully" and
 * "OpManagerCentral" and no line matches a failure marker. Every failure inside open is logged and
 * rethrown as a CommunicationException.
 */
package com.me.opmanager.extranet.remote.communication.https.probe;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class HTTPSProbeCommInit implements SPPCommInitIfc
{
    public void init(Properties initProps)  throws CommunicationException{
    }

    public SPPRegionalCommIfc open(Properties openprops) throws CommunicationException
    {
        SPPHttpsRequest commImpl;
        String serverAddress = NOCServerCommAPI.getInstance().getNOCServerName();
        int serverPort = NOCServerCommAPI.getInstance().getNOCServerPort();
        BufferedReader in = null;
        HttpsURLConnection connection = null;
        // Declared outside the try because the flag is still needed when building the
        // SPPHttpsRequest after the finally block.
        boolean skipItomHNV = false;
        String servlet = "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
        try {
            // Runs before the check request so the TLS handshake can succeed. Its own failures are
            // only printed, so the check still goes ahead.
            checkAndImportCentralCertificate(serverAddress, serverPort);
            URL urlObj = new URL(null, "https://"+serverAddress+":"+serverPort+servlet, new DefaultURLStreamHandlerFactory().createURLStreamHandler("https"));
            connection = (HttpsURLConnection)urlObj.openConnection(EEProxyServerUtil.getInstance().getProxy());
            connection.setReadTimeout(OpmCommonUtil.getReadTimeout());
            connection.setConnectTimeout(OpmCommonUtil.getConnectTimeout());

            // A missing key makes get return null, and unboxing it throws NullPointerException.
            // That exception is caught below and reported as a CommunicationException.
            skipItomHNV = (Boolean)openprops.get("skipItomHNV");
            EEFrameworkUtil.setHNV(connection, skipItomHNV);
            EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(connection);
            InputStream content = connection.getInputStream();
            in = new BufferedReader(new InputStreamReader(content));
            String line = null;
            boolean connFailed = true;
            // Inspect the connection check response for the central server's state
            while ((line = in.readLine()) != null)
            {
                if ((line.indexOf("Standby") != -1) || (line.indexOf(NmsUtil.GetString("webclient.fos.msg1")) != -1))
                {
                    throw new CommunicationException("Standby Central is in Monitoring State");
                }
                else if (line.indexOf("Startup") != -1)
                {
                      throw new CommunicationException("Central is in Startup Mode");
                }
                else if (line.indexOf("Shared Folder not accessible") != -1)
                {
                      throw new CommunicationException("Central shared folder not accessible");
                }
                else if (line.indexOf("Database disconnection in Central") != -1)
                {
                      throw new CommunicationException("Database disconnection in Central server");
                }
                else if (line.indexOf("Successfully") != -1) {
                    // A success line without the central marker means a different server answered
                    // on this host and port.
                    if (line.indexOf("OpManagerCentral") == -1)
                    {
                            throw new CommunicationException("OpManager/OpManagerProbe may be running on http://"+serverAddress+":"+serverPort);
                    }
                    // Reading continues after success, so a later failure marker in the same
                    // response still throws.
                    connFailed=false;
                }
            }
                // Also covers an empty response, where the loop never runs.
                if (connFailed)
                {
                        throw new CommunicationException("Could not establish communication with Central server at "+serverAddress+":"+serverPort);
                }
        }
        catch (Exception ex)
        {
            OpManagerLogger.DISTERR.fail("Could not establish communication ", ex);
            // The CommunicationExceptions thrown above are caught here too and rewrapped. The
            // final message is therefore the original's toString, which includes its class name.
            throw new CommunicationException(ex.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs whether the check passed or failed. The check connection is never reused, and
            // the returned request opens its own.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
        commImpl = new SPPHttpsRequest(serverAddress, serverPort, skipItomHNV);
        return commImpl;
    }
    
    // Imports the central server's certificate into the trust store before connecting
    private void checkAndImportCentralCertificate(String serverAddress, int serverPort) {
    	try {
			// Connects to the bare host and port with the default URL handler, and applies the
			// proxy authorization header before the certificate manager reads the connection.
			HttpsURLConnection httpsuc=(HttpsURLConnection)new URL("https://"+serverAddress+":"+serverPort).openConnection(EEProxyServerUtil.getInstance().getProxy());
			EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(httpsuc);
    		OPMCertificateManager.getInstance().trustCertificateFromURLConnection(httpsuc, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * No resources are held between calls, so shutdown has nothing to release.
	 */
	public void shutdown()throws CommunicationException{
    }
}
