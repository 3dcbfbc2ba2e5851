// Stand-in for the host's host-name verifier: accepts what the JDK's default verifier accepts, or a host stored in HNVDBUtil for one of the targets whose row is approved.
package com.adventnet.me.itom.framework.hnv;

import java.util.Properties;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class ITOMHNVerifier implements HostnameVerifier {
    private final String module;
    private final String[] targets;

    public ITOMHNVerifier(String module, String[] targets) {
        this.module = module;
        this.targets = targets;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
            return true;
        }
        for (String t : targets) {
            Properties p = HNVDBUtil.getInstance().getHNVDetails(module, t);
            if (p != null && host.equalsIgnoreCase((String) p.get("hostAddress")) && Boolean.TRUE.equals(p.get("approved"))) {
                return true;
            }
        }
        return false;
    }
}
