package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * The proxy the probe uses to reach the central, read once from the communication settings
 * (ProxyHost, ProxyPort, ProxyUser, ProxyPassword). Without a host it is Proxy.NO_PROXY.
 */
public class EEProxyServerUtil {
    /**
     * The settings are read once per JVM. The handle is never reset, so a change in the settings
     * takes effect only after a restart.
     */
    private static EEProxyServerUtil handle = null;

    private String host;
    private int port;
    private String user;
    private String password;
    private Proxy proxy = Proxy.NO_PROXY;

    private EEProxyServerUtil() {
        SPPCommParser parser = SPPCommParser.getInstance();
        host = parser.getCommunicationProperty("ProxyHost");
        user = parser.getCommunicationProperty("ProxyUser");
        password = parser.getCommunicationProperty("ProxyPassword");
        if (host != null && !host.trim().isEmpty()) {
            try {
                // A missing or non-numeric port throws here, which turns the proxy off.
                port = Integer.parseInt(parser.getCommunicationProperty("ProxyPort"));
                // Unresolved, so the proxy host name is not looked up when the settings are read.
                proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host.trim(), port));
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Invalid proxy port for proxy host " + host + "; no proxy is used", e);
                // Clearing host also stops the auth header and the child-JVM settings.
                host = null;
            }
        } else {
            host = null;
        }
    }

    public static synchronized EEProxyServerUtil getInstance() {
        if (handle == null) {
            handle = new EEProxyServerUtil();
        }
        return handle;
    }

    /** Never null: Proxy.NO_PROXY when no proxy is configured. */
    public Proxy getProxy() {
        return proxy;
    }

    public void setProxyAuthorizationHeader(URLConnection conn) {
        if (host != null && user != null && !user.isEmpty()) {
            // A missing password becomes empty. For example, user "u" with no password is encoded
            // as "u:".
            String token = user + ":" + (password == null ? "" : password);
            conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** Hands the proxy to a child JVM's environment (the update tool); nothing when no proxy is configured. */
    public void setProxyPropsInJVM(Map<String, String> env) {
        if (host != null) {
            env.put("PROXY_HOST", host);
            // The port is passed as text. The environment map holds strings only.
            env.put("PROXY_PORT", String.valueOf(port));
            if (user != null && !user.isEmpty()) {
                env.put("PROXY_USER", user);
                // The password goes into the child's environment as plain text, empty when none is
                // set.
                env.put("PROXY_PASSWORD", password == null ? "" : password);
            }
        }
    }
}
