// Stand-in for the host's API request wrapper: the wrapped request with a mutable copy of its parameters.
package com.adventnet.me.opmanager.server.api;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class APIServletRequestWrapper extends HttpServletRequestWrapper {
    private final HashMap<String, String[]> params;

    public APIServletRequestWrapper(HttpServletRequest request) {
        super(request);
        params = new HashMap<>(request.getParameterMap());
    }

    public void setParameter(String name, String value) {
        params.put(name, new String[] {value});
    }

    public void removeParameter(String name) {
        params.remove(name);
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
        // Unlike the servlet contract, where getParameterMap gives an immutable map, this gives
        // the live map that setParameter and removeParameter change.
        return params;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(params.keySet());
    }
}
