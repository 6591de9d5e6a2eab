/*
 * Sends one HTTP request per execute call over HttpURLConnection and returns the response body as
 * text. Headers come from four sources merged in a fixed order, and a later source overrides an
 * earlier one for the same name. A body is written as UTF-8 JSON, gzipped after setGzip(true). A
 * non-2xx answer becomes an IOException carrying the status and the body.
 */
package network;

import app.log.HeaderProvider;
import app.log.RequestInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Sends JSON over HTTP. Each request carries the header map (setHeaders), the network headers
 * (setNetworkHeader), the HeaderProvider's headers for it and the request's own.
 */
public class NetworkClient {
    /**
     * Replaced whole by setHeaders and handed out as is by getHeaders, so changes made to the
     * returned map show up in later requests.
     */
    private Map<String, String> headers = new HashMap<>();
    private final Map<String, String> networkHeaders = new HashMap<>();
    private HeaderProvider headerProvider;
    private boolean gzip;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers == null ? new HashMap<>() : headers;
    }

    public void setNetworkHeader(String key, String value) {
        networkHeaders.put(key, value);
    }

    public void setHeaderProvider(HeaderProvider headerProvider) {
        this.headerProvider = headerProvider;
    }

    /** Whether bodies go out gzipped, with Content-Encoding: gzip. */
    public void setGzip(boolean gzip) {
        this.gzip = gzip;
    }

    /**
     * Sends the request and returns the answer's body; throws IOException when it cannot be sent or
     * the answer is not 2xx.
     */
    public String execute(RequestInfo request, Map<String, String> requestHeaders) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            // Precedence rises down this merge: if setHeaders gives X-A=1, the provider X-A=2 and
            // the call X-A=3, the request carries X-A=3. LinkedHashMap keeps each name at the
            // position where it was first inserted.
            Map<String, String> all = new LinkedHashMap<>(headers);
            all.putAll(networkHeaders);
            Map<String, String> provided = headerProvider == null ? null : headerProvider.getHeaders(request);
            if (provided != null) {
                all.putAll(provided);
            }
            if (requestHeaders != null) {
                all.putAll(requestHeaders);
            }
            for (Map.Entry<String, String> header : all.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.getBody() != null) {
                connection.setDoOutput(true);
                // Set after the merged headers, so whenever there is a body this replaces any
                // Content-Type from the header sources.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (gzip) {
                    connection.setRequestProperty("Content-Encoding", "gzip");
                }
                // Closing the stream here finishes the gzip data before the response is asked for.
                try (OutputStream out = gzip ? new GZIPOutputStream(connection.getOutputStream()) : connection.getOutputStream()) {
                    out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Below 400 the body comes from the input stream, and from 400 up from the error
            // stream, which may be null and then reads as empty.
            String body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + body);
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // With a non-empty buffer, read returns at least one byte or -1 at end of stream, so
            // the loop ends only at the end.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
