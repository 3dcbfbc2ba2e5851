// Stand-in for the host HTTP client: sends a request over HttpURLConnection (query string, URL-encoded form or multipart body) and returns the open response.
package itom.framework.http;

import itom.framework.http.attr.NVPair;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;

public class ITOMHttpClient {
    private final ITOMHttpClientBuilder settings;

    ITOMHttpClient(ITOMHttpClientBuilder settings) {
        this.settings = settings;
    }

    public ITOMHttpResponse executeOpen(ITOMHttpRequest req) throws IOException {
        String url = req.url;
        if (!req.query.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + encode(req.query);
        }
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) (settings.noProxy ? u.openConnection(Proxy.NO_PROXY) : u.openConnection());
        if (settings.ignoreHostName && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
        }
        int timeout = req.timeout > 0 ? req.timeout : settings.timeout;
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestMethod(req.method);
        for (Map.Entry<String, String> h : req.headers.entrySet()) {
            if (h.getValue() != null) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        if ("POST".equals(req.method)) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                if (req.files.isEmpty()) {
                    out.write(encode(req.form).getBytes(StandardCharsets.UTF_8));
                } else {
                    for (Object[] f : req.files) {
                        out.write(("--" + req.boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"; filename=\"" + f[2] + "\"\r\nContent-Type: "
                            + (f[3] == null ? "application/octet-stream" : f[3]) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        Files.copy(((java.io.File) f[1]).toPath(), out);
                        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    }
                    out.write(("--" + req.boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        conn.getResponseCode();
        return new ITOMHttpResponse(conn);
    }

    private static String encode(List<NVPair> params) {
        StringBuilder sb = new StringBuilder();
        for (NVPair p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.getName(), StandardCharsets.UTF_8)).append('=').append(p.getValue() == null ? "" : URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
