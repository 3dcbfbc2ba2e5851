// Stand-in for the host HTTP client's response: status, headers and body of an open connection.
package itom.framework.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class ITOMHttpResponse {
    private final HttpURLConnection conn;

    ITOMHttpResponse(HttpURLConnection conn) {
        this.conn = conn;
    }

    public int getStatusCode() throws IOException {
        return conn.getResponseCode();
    }

    public String getHeader(String name) {
        return conn.getHeaderField(name);
    }

    public InputStream getInputStream() throws IOException {
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        return in == null ? InputStream.nullInputStream() : in;
    }

    public byte[] getData() throws IOException {
        try (InputStream in = getInputStream()) {
            return in.readAllBytes();
        }
    }

    public String getResponseAsString() throws IOException {
        return new String(getData(), StandardCharsets.UTF_8);
    }

    public void close() {
        conn.disconnect();
    }
}
