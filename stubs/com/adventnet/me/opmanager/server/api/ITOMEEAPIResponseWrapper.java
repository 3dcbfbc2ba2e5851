// Stand-in for the host's buffering API response: keeps status, content type, headers and the body in memory.
package com.adventnet.me.opmanager.server.api;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ITOMEEAPIResponseWrapper extends HttpServletResponseWrapper {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private PrintWriter writer;
    private String contentType, encoding = "UTF-8";
    private int status = SC_OK;

    public ITOMEEAPIResponseWrapper() {
        super(ITOMEEAPIRequestWrapper.none(HttpServletResponse.class));
    }

    public void setRegionReqID(long id) {
    }

    public byte[] getResponseBytes() {
        if (writer != null) {
            writer.flush();
        }
        return body.toByteArray();
    }

    public String getResponseString() {
        return new String(getResponseBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                body.write(b, off, len);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
    }

    @Override
    public synchronized PrintWriter getWriter() {
        if (writer == null) {
            // The writer always encodes UTF-8, whatever setCharacterEncoding set, and both it and
            // getOutputStream may be used on one response, where the servlet contract throws
            // IllegalStateException.
            writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
        }
        return writer;
    }

    @Override
    public void flushBuffer() {
        getResponseBytes();
    }

    @Override
    public boolean isCommitted() {
        // Always false, even after flushBuffer or sendError, unlike a container response.
        return false;
    }

    @Override
    public void setContentType(String type) {
        contentType = type;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void setCharacterEncoding(String enc) {
        encoding = enc;
    }

    @Override
    public String getCharacterEncoding() {
        return encoding;
    }

    @Override
    public void setStatus(int sc) {
        status = sc;
    }

    @Override
    public void sendError(int sc) {
        status = sc;
    }

    @Override
    public void sendError(int sc, String msg) {
        // Only the status is kept: the message is dropped and the body is not cleared.
        status = sc;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        // Replaces an earlier value of that name instead of adding a second one as the servlet
        // contract does.
        headers.put(name, value);
    }

    @Override
    public void setDateHeader(String name, long date) {
        headers.put(name, String.valueOf(date));
    }

    @Override
    public void setIntHeader(String name, int value) {
        headers.put(name, String.valueOf(value));
    }

    @Override
    public boolean containsHeader(String name) {
        return headers.containsKey(name);
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public Collection<String> getHeaderNames() {
        return new ArrayList<>(headers.keySet());
    }
}
