// Stand-in for the host's request rebuilt from a forwarded API call: URL, context path, parameters, headers, session attributes, method, content type, remote host.
package com.adventnet.me.opmanager.server.api;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class ITOMEEAPIRequestWrapper extends HttpServletRequestWrapper {
    private final String url, contextPath;
    private final Map<String, String[]> params;
    private final Map<String, Object> attributes = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private Map<String, Object> sessionMap = new HashMap<>();
    private HttpSession session;
    private String method, encoding, contentType, remoteHost;

    public ITOMEEAPIRequestWrapper(String url, String contextPath, Map parameterMap) {
        // The wrapped request is a proxy that refuses every call, so any request method not
        // overridden here throws UnsupportedOperationException instead of answering as a container
        // request would.
        super(none(HttpServletRequest.class));
        this.url = url;
        this.contextPath = contextPath;
        this.params = parameterMap == null ? new HashMap<>() : parameterMap;
    }

    /** An object of the interface that refuses every call (the parts of a request that this one does not hold). */
    static <T> T none(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            throw new UnsupportedOperationException(m.getName());
        }));
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setHeaderMap(Map headerMap) {
        headers = headerMap == null ? new HashMap<>() : headerMap;
    }

    public void setSession(Map sessionMap) {
        this.sessionMap = sessionMap == null ? new HashMap<>() : sessionMap;
        session = null;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    @Override
    public void setCharacterEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String getCharacterEncoding() {
        return encoding;
    }

    @Override
    public String getRequestURI() {
        return url;
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(url);
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getRemoteHost() {
        return remoteHost;
    }

    /**
     * The address is the stored remote host text, with no lookup.
     */
    @Override
    public String getRemoteAddr() {
        return remoteHost;
    }

    @Override
    public String getQueryString() {
        // Always null, even when parameters are set, unlike a container request, which gives the
        // URL's query part.
        return null;
    }

    @Override
    public String getParameter(String name) {
        String[] v = params.get(name);
        return v == null || v.length == 0 ? null : v[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return params.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return params;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(params.keySet());
    }

    @Override
    public String getHeader(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headers.keySet());
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        String v = getHeader(name);
        return Collections.enumeration(v == null ? Collections.emptyList() : Collections.singletonList(v));
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public HttpSession getSession() {
        return getSession(true);
    }

    /** A session over the forwarded session attributes; its id is their session_id. */
    @Override
    public synchronized HttpSession getSession(boolean create) {
        // Unlike the servlet contract, getSession(false) still creates a session instead of
        // returning null when none exists.
        if (session == null) {
            Map<String, Object> m = sessionMap;
            session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class}, (p, meth, a) -> {
                switch (meth.getName()) {
                    case "getId":
                        return String.valueOf(m.get("session_id"));
                    case "getAttribute":
                        return m.get((String) a[0]);
                    case "setAttribute":
                        m.put((String) a[0], a[1]);
                        return null;
                    case "removeAttribute":
                        m.remove((String) a[0]);
                        return null;
                    case "getAttributeNames":
                        return Collections.enumeration(m.keySet());
                    case "hashCode":
                        return System.identityHashCode(p);
                    case "equals":
                        return p == a[0];
                    case "toString":
                        return "session " + m.get("session_id");
                    default:
                        // Other session calls, such as invalidate or getCreationTime, throw here
                        // instead of working as on a container session.
                        throw new UnsupportedOperationException(meth.getName());
                }
            });
        }
        return session;
    }
}
