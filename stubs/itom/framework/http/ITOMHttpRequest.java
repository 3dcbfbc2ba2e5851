// Stand-in for the host HTTP client's request: URL, method, headers, timeout, query and form parameters, multipart files.
package itom.framework.http;

import itom.framework.http.attr.NVPair;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ITOMHttpRequest {
    String url, method = "GET", boundary;
    int timeout = -1;
    final Map<String, String> headers = new LinkedHashMap<>();
    final List<NVPair> query = new ArrayList<>(), form = new ArrayList<>();
    final List<Object[]> files = new ArrayList<>();

    public static ITOMHttpRequest create() {
        return new ITOMHttpRequest();
    }

    public ITOMHttpRequest setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** The caller's session context (not kept: nothing here reads it). */
    public ITOMHttpRequest setContext(String context) {
        return this;
    }

    public ITOMHttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public ITOMHttpRequest setTimeout(int millis) {
        timeout = millis;
        return this;
    }

    public ITOMHttpRequest addQueryParams(List<NVPair> params) {
        query.addAll(params);
        return this;
    }

    public ITOMHttpRequest addFormData(List<NVPair> params) {
        form.addAll(params);
        return this;
    }

    public ITOMHttpRequest addMultipartFileData(String fieldName, File file, String fileName, String contentType, String boundary) {
        files.add(new Object[] {fieldName, file, fileName, contentType});
        this.boundary = boundary;
        return this;
    }

    public ITOMHttpRequest Get() {
        method = "GET";
        return this;
    }

    public ITOMHttpRequest Post() {
        method = "POST";
        return this;
    }
}
