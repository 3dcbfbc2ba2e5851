// Stand-in for the host's certificate manager: reads a server's certificate and, when asked, trusts it for later HTTPS connections (in memory, besides the JVM's trust store).
package com.adventnet.me.opmanager.certificate;

import java.util.HashMap;
import java.util.Map;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class OPMCertificateManager {
    private static final OPMCertificateManager INSTANCE = new OPMCertificateManager();

    public static OPMCertificateManager getInstance() {
        return INSTANCE;
    }

    /** Server certificates trusted through trustCertificateFromURLConnection, besides the JVM's trust store. */
    private static final java.util.List<X509Certificate> TRUSTED = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Reads the server's certificate (CertificateName = its subject); with trust, later HTTPS connections trust it. */
    public Map trustCertificateFromURLConnection(HttpsURLConnection connection, boolean trust) {
        Map details = new HashMap();
        try {
            X509Certificate[] seen = new X509Certificate[1];
            SSLContext reader = SSLContext.getInstance("TLS");
            reader.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String type) {
                    seen[0] = chain[0];
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            java.net.URL url = connection.getURL();
            try (SSLSocket socket = (SSLSocket) reader.getSocketFactory().createSocket(url.getHost(), url.getPort() < 0 ? 443 : url.getPort())) {
                socket.startHandshake();
            }
            details.put("CertificateName", seen[0].getSubjectX500Principal().getName());
            if (trust && !TRUSTED.contains(seen[0])) {
                TRUSTED.add(seen[0]);
                TrustManagerFactory jvm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                jvm.init((KeyStore) null);
                X509TrustManager defaults = (X509TrustManager) jvm.getTrustManagers()[0];
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                        defaults.checkClientTrusted(chain, type);
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                        if (!TRUSTED.contains(chain[0])) {
                            defaults.checkServerTrusted(chain, type);
                        }
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return defaults.getAcceptedIssuers();
                    }
                }}, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            }
        } catch (Exception e) {
            // An unreachable server or a failed handshake: no certificate details.
        }
        return details;
    }

    public String getTrustStorePath() {
        return System.getProperty("javax.net.ssl.trustStore", "");
    }

    public String getTrustStorePass() {
        return System.getProperty("javax.net.ssl.trustStorePassword", "");
    }
}
