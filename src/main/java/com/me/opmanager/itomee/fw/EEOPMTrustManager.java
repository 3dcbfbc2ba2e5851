/*
 * Wraps the JVM's default X509 trust manager, built from the keystore named by the
 * javax.net.ssl.trustStore property and opened with the matching password property. A lazily
 * created singleton holds the delegate, all three trust checks forward to it, and reload()
 * replaces it with one built from the current keystore file.
 */
package com.me.opmanager.itomee.fw;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EEOPMTrustManager implements X509TrustManager {
    private static EEOPMTrustManager instance = null;
    private X509TrustManager trustManager;

    private EEOPMTrustManager() throws Exception {
        reload();
    }

    /**
     * If construction fails, the error is wrapped in IllegalStateException and instance stays
     * null, so the next call tries to load again.
     */
    public static synchronized EEOPMTrustManager getInstance() {
        if(instance == null) {
            try {
                instance = new EEOPMTrustManager();
            }
            catch (Exception e) {
                throw new IllegalStateException("Unable to load truststore", e);
            }
        }
        return instance;
    }

    /**
     * The field is assigned only after the keystore loads and the factory initialises, so a failed
     * reload keeps the previous delegate. An unset trustStore property makes FileInputStream throw
     * NullPointerException.
     */
    public synchronized void reload() throws Exception {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore opmTruststore = KeyStore.getInstance(KeyStore.getDefaultType());
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        try(FileInputStream fis = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            // A null password still loads the keystore, but the integrity check is skipped.
            opmTruststore.load(fis, password == null ? null : password.toCharArray());
        }
        trustManagerFactory.init(opmTruststore);

        for(TrustManager tm : trustManagerFactory.getTrustManagers()) {
            if(tm instanceof X509TrustManager) {
                trustManager = (X509TrustManager) tm;
                break;
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
