// Stand-in for the host's security request wrapper: the wrapped request; spools the body to a temp file; multipart files are those attached by ITOMEESecurityUtil, else the request's parts; XML parameters are parsed.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;
import org.w3c.dom.Element;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {
    private final HttpServletRequest request;

    private SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
        this.request = request;
    }

    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        return new SecurityRequestWrapper(request);
    }

    public String getHeader(String name) {
        return request.getHeader(name);
    }

    public String getContentType() {
        return request.getContentType();
    }

    public String getRemoteHost() {
        return request.getRemoteHost();
    }

    /** The whole request body, written to a temp file that is removed when the JVM exits. */
    public UploadedFileItem getStreamContentAsFile() throws IOException {
        File file = File.createTempFile("upload", ".tmp");
        file.deleteOnExit();
        try (InputStream in = request.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new UploadedFileItem(file);
    }

    public boolean isMultipartRequest() {
        String type = request.getContentType();
        return request.getAttribute(ITOMEESecurityUtil.FILES) != null || (type != null && type.toLowerCase().startsWith("multipart/"));
    }

    /** The files attached by ITOMEESecurityUtil, else the request's file parts spooled to temp files (none if they cannot be read). */
    public List<UploadedFileItem> getMultipartFiles() {
        Object attached = request.getAttribute(ITOMEESecurityUtil.FILES);
        if (attached != null) {
            return (List<UploadedFileItem>) attached;
        }
        List<UploadedFileItem> items = new ArrayList<>();
        try {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    File file = File.createTempFile("upload", ".tmp");
                    file.deleteOnExit();
                    try (InputStream in = part.getInputStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    items.add(new UploadedFileItem(file, part.getName(), part.getSubmittedFileName(), part.getContentType()));
                }
            }
        } catch (Exception e) {
            // not a readable multipart request
        }
        return items;
    }

    /** The parameter's value parsed as XML (its root element), null when absent or not XML. */
    public Element getXMLParameter(String name) {
        String value = request.getParameter(name);
        try {
            return value == null ? null : com.adventnet.me.opmanager.server.util.XmlUtil.getSafeDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(value))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }
}
