// Stand-in for the host's uploaded-file item: the temp file a request body or an uploaded file was spooled to, with its field name, file name and content type.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
    private final File file;
    private String fieldName, fileName, contentType;

    public UploadedFileItem(File file) {
        this.file = file;
    }

    public UploadedFileItem(File file, String fieldName, String fileName, String contentType) {
        this(file);
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getRequestContentType() {
        return contentType;
    }

    public String getDetectedContentType() {
        return contentType;
    }

    public long getFileSize() {
        return file.length();
    }

    public java.util.HashMap<String, String> getHeaderFields() {
        java.util.HashMap<String, String> h = new java.util.HashMap<>();
        if (contentType != null) {
            h.put("Content-Type", contentType);
        }
        return h;
    }

    public File getUploadedFile() {
        return file;
    }
}
