/*
 * Checks the central server over plain HTTP before handing out a channel. open requests a
 * connection-check servlet on the configured host and port, scans the reply for known status
 * phrases, and returns a new SPPHttpRequest only when a success line also contains the expected
 * central marker. Any other outcome, including a 302 or a reply with no success line, is raised as
 * a CommunicationException. The reader and connection are released in the finally block. init and
 * shutdown do nothing.
 */
package com.me.opmanager.extranet.remote.communication.http.probe;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class HTTPProbeCommInit implements SPPCommInitIfc {

    public HTTPProbeCommInit(){
    }
    public void init(Properties args)throws CommunicationException{
    }

    /**
     * Host and port are read once, so the returned request targets the same server that passed the
     * check.
     */
    public SPPRegionalCommIfc open( Properties params)throws CommunicationException{
	    String serverAddress = NOCServerCommAPI.getInstance().getNOCServerName();
	    int serverport = NOCServerCommAPI.getInstance().getNOCServerPort();
        HttpURLConnection conn = null;
        String servlet = "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
        BufferedReader in = null;
        try{
			// to handle http protocol with higher jdk
            URL url = new URL(null,"http://"+serverAddress+":"+serverport+servlet,new DefaultURLStreamHandlerFactory().createURLStreamHandler("http"));
            // The connection goes through the configured proxy, with its authorization header and
            // the shared read and connect timeouts.
            conn = (HttpURLConnection) url.openConnection(EEProxyServerUtil.getInstance().getProxy());
            conn.setReadTimeout(OpmCommonUtil.getReadTimeout());
            conn.setConnectTimeout(OpmCommonUtil.getConnectTimeout());
            EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(conn);
            int responsecode = conn.getResponseCode();
            // A redirect is taken to mean the central server expects https, so the plain-http
            // check stops here.
            if(responsecode == 302){    //https protocol with redirection enabled
                throw new CommunicationException("Central server running on https with protocol redirection enabled.");
            }
            InputStream in1 = conn.getInputStream();
            in = new BufferedReader(new InputStreamReader(in1));
            String inputLine = null;
            boolean connFailed = true;
            // Lines are scanned in order, and the first known phrase decides the outcome;
            // unrelated lines are skipped.
            while ((inputLine = in.readLine()) != null){
                // Either the literal Standby or the localized standby message marks a central
                // server that is in monitoring state.
                if((inputLine.indexOf("Standby") != -1) || (inputLine.indexOf(NmsUtil.GetString("webclient.fos.msg1")) != -1) ){
                    throw new CommunicationException("Standby Central is in Monitoring State");
                }
                else if(inputLine.indexOf("Startup") != -1){
                    throw new CommunicationException("Central is in Startup Mode");
                }
                else if (inputLine.indexOf("Shared Folder not accessible") != -1) {
					throw new CommunicationException("Central shared folder not accessible");
				}
                else if(inputLine.indexOf("Database disconnection in Central") != -1){
                    throw new CommunicationException("Database disconnection in Central server");
                }
                else if(inputLine.indexOf("Successfully") != -1){
                    if(inputLine.indexOf("OpManagerCentral") == -1){
                        throw new CommunicationException("OpManager/OpManagerProbe may be running on http://"+serverAddress+":"+serverport);
                    }
                    else{
                        connFailed = false;
                        break;
                    }
                }
            }
            // Reaching the end of the reply with no accepted success line counts as the central
            // server being down.
            if(connFailed){ //when the central is not up
                throw new CommunicationException("Could not establish communication with Central server at "+serverAddress + ":"+serverport);
            }
        }
        catch(Exception excp){
	        OpManagerLogger.DISTERR.fail("Could not establish communication ", excp);
            throw new CommunicationException(excp.toString());
        }
        finally{
            // A failure while closing the reader is printed and does not replace the result.
            if(in != null){
                try{
                    in.close();
                }
                catch(Exception ioe){
                    ioe.printStackTrace();
                }
            }
            if(conn != null){
                conn.disconnect();
                conn = null;
            }
        }
        // This is reached only after an accepted success line; the checked connection is already
        // closed and is not reused.
        return new SPPHttpRequest(serverAddress, serverport);
    }
    
    public void shutdown()throws CommunicationException{
    }
    
}
