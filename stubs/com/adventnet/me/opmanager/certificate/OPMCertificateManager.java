// Stand-in for the host's certificate manager: imports nothing (the trust store is the JVM's) and reports no certificate details.
package com.adventnet.me.opmanager.certificate;

import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;

public class OPMCertificateManager
{
    private static final OPMCertificateManager INSTANCE = new OPMCertificateManager();

    public static OPMCertificateManager getInstance()
    {
        return INSTANCE;
    }

    public Map trustCertificateFromURLConnection(HttpsURLConnection connection, boolean trust)
    {
        return new HashMap();
    }

    public String getTrustStorePath()
    {
        return System.getProperty("javax.net.ssl.trustStore", "");
    }

    public String getTrustStorePass()
    {
        return System.getProperty("javax.net.ssl.trustStorePassword", "");
    }
}
