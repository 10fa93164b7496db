// Stand-in for the config server: on 127.0.0.1 (ephemeral port) it serves the JSON config file it is given at
// /config (GET, or POST with the data the library sends on), accepts device registrations at /register, answers 404
// elsewhere, and keeps every request body it was sent. Run by hand: java com.apptimize.stubs.ConfigServer config.json
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class ConfigServer implements AutoCloseable {
    private final HttpServer server;
    private final Path configFile;
    private final List<String> received = new ArrayList<>();

    /** Serves the file's current content on each request, so a caller may rewrite it between fetches. */
    public ConfigServer(Path configFile) throws IOException {
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        synchronized (received) {
            received.add(method + " " + path + " " + body.toString(StandardCharsets.UTF_8));
        }
        byte[] answer;
        if (path.equals("/config")) {
            answer = Files.readAllBytes(configFile);
        } else if (path.equals("/register") && method.equals("POST")) {
            answer = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL for ApptimizeOptions.setServerUrls. */
    public String configUrl() {
        return "http://127.0.0.1:" + port() + "/config";
    }

    /** The URL for ApptimizeOptions.setRegistrationUrl. */
    public String registrationUrl() {
        return "http://127.0.0.1:" + port() + "/register";
    }

    /** Every request so far, as "METHOD /path body". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ConfigServer <config.json>");
            System.exit(2);
        }
        ConfigServer server = new ConfigServer(Paths.get(args[0]));
        System.out.println("port " + server.port());
        System.out.println("config " + server.configUrl());
        System.out.println("register " + server.registrationUrl());
    }
}
