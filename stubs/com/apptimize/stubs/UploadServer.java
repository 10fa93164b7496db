// Stand-in for the metrics/event upload server: accepts JSON posts on 127.0.0.1 (ephemeral port) and keeps them.
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class UploadServer implements AutoCloseable {
    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    private volatile int status = 200;
    private final java.util.concurrent.atomic.AtomicInteger attempts = new java.util.concurrent.atomic.AtomicInteger();

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            int code = "POST".equals(exchange.getRequestMethod()) ? status : 405;
            attempts.incrementAndGet();
            if (code == 200) {
                synchronized (received) {
                    received.add(body.toString(StandardCharsets.UTF_8));
                }
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
    }

    /** The URL the library is told to upload to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    /** The status the next uploads get (200 keeps them). */
    public void setStatus(int status) {
        this.status = status;
    }

    /** How many requests came, accepted or not. */
    public int attempts() {
        return attempts.get();
    }

    /** The bodies of the accepted uploads, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
