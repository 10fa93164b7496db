// Stand-in for the dashboard, a server that commands devices: not rebuilt; it serves ServerConnection's polled link on 127.0.0.1.
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

    public DashboardStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                JSONArray incoming = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONArray answer;
                synchronized (this) {
                    for (int i = 0; i < incoming.length(); i++) {
                        received.add(incoming.getJSONObject(i));
                    }
                    answer = new JSONArray(commands);
                    commands.clear();
                }
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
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

    public void stop() {
        server.stop(0);
    }
}
