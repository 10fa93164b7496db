/*
 * Sends one request through HttpURLConnection. execute opens the connection, applies the timeouts,
 * the method name and each header pair, and writes an optional UTF-8 body. It then blocks until
 * the response code arrives before returning the connection.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** An HTTP request over HttpURLConnection. */
public class HttpConnection implements HttpRequest {
    static final int TIMEOUT_MILLIS = 15000;

    private final URI uri;
    private final HttpMethod method;
    private final List<Pair<String, String>> headers;

    public HttpConnection(URI uri, HttpMethod method, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
    }

    @Override
    public HttpURLConnection execute(String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setRequestMethod(method.name());
        for (Pair<String, String> header : headers) {
            conn.setRequestProperty(header.first, header.second);
        }
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            // The fixed length lets the body stream out directly instead of being buffered to work
            // out its length.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
        // Called for its effect: it sends the request and reads the status line, so the caller
        // gets a connection that already holds a response.
        conn.getResponseCode();
        return conn;
    }
}
