// Stand-in for the dashboard, a server that commands devices: not rebuilt; it serves ServerConnection's polled link on 127.0.0.1.
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the dashboard (a server that commands devices; not rebuilt here). It serves the polled HTTP link
 * of ServerConnection on 127.0.0.1: each POST brings a JSON array of the device's messages, which it keeps, and is
 * answered with the JSON array of the messages queued for the device by {@link #command}.
 */
public class DashboardStandIn {
    private final HttpServer server;
    private final List<JSONObject> received = new ArrayList<JSONObject>();
    private final List<JSONObject> commands = new ArrayList<JSONObject>();
    private int exchanges;

    public DashboardStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                JSONArray incoming = new JSONArray(read(exchange.getRequestBody()));
                JSONArray answer;
                synchronized (this) {
                    for (int i = 0; i < incoming.length(); i++) {
                        received.add(incoming.getJSONObject(i));
                    }
                    answer = new JSONArray(commands);
                    commands.clear();
                    exchanges++;
                    notifyAll();
                }
                byte[] body = answer.toString().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public URL url() throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Queues a message for the device's next exchange. */
    public synchronized void command(JSONObject message) {
        commands.add(message);
    }

    public synchronized List<JSONObject> received() {
        return new ArrayList<JSONObject>(received);
    }

    public synchronized int exchanges() {
        return exchanges;
    }

    /** Waits until the device has made {@code count} exchanges in all. */
    public synchronized boolean awaitExchanges(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (exchanges < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return exchanges >= count;
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
