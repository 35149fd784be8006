/*
 * Stand-in for the local REST API of HP JetAdvantage Management Connector (JAMC), a Windows
 * service that no registry serves, so that the service's JAMC client (com.bradano.jamc) can be
 * run on this machine: an HTTP server on 127.0.0.1:12350, the address the client fixes.
 */
package com.bradano.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The JAMC API under /api/. It answers the methods the client calls: GET state, settings and
 * diagnostics/ConnectionTest; POST settings/isv (registration and proxy settings),
 * devicediscovery, deviceConfigData and credentialsCallback. Registration with any key issues the API key {@link #API_KEY}; the POST
 * methods other than settings/isv need it in the X-API-KEY header. Every POST body is kept.
 * <p>
 * Usage: {@code JamcApiStandIn.start(registered)} from a test, or
 * {@code java com.bradano.standin.JamcApiStandIn}.
 */
public final class JamcApiStandIn {

    /** The port the client fixes. */
    public static final int PORT = 12350;
    /** The API key handed out on registration. */
    public static final String API_KEY = "standin-api-key";
    /** The connector id reported once registered. */
    public static final String CONNECTOR_ID = "0f1e2d3c-standin";

    private final HttpServer server;
    private final List<String[]> posts = new ArrayList<String[]>();
    private boolean registered;

    private JamcApiStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in on 127.0.0.1:12350.
     *
     * @param registered whether the connector starts out registered
     * @return the running stand-in
     * @throws IOException if the port cannot be bound
     */
    public static JamcApiStandIn start(boolean registered) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        JamcApiStandIn api = new JamcApiStandIn(server);
        api.registered = registered;
        server.createContext("/api/", api::answer);
        server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /** @return the bodies posted to the given method (e.g. "devicediscovery"), oldest first */
    public synchronized List<String> posts(String method) {
        List<String> bodies = new ArrayList<String>();
        for (String[] post : posts) {
            if (post[0].equals(method)) {
                bodies.add(post[1]);
            }
        }
        return bodies;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        int status = 200;
        String body;
        synchronized (this) {
            if ("GET".equals(exchange.getRequestMethod())) {
                if (method.equals("state")) {
                    body = "{\"version\":\"5.2.0\",\"status\":\"" + (registered ? "OK" : "NotRegistered") + "\"}";
                } else if (method.equals("settings")) {
                    body = registered ? "{\"connectorId\":\"" + CONNECTOR_ID + "\"}" : "{}";
                } else if (method.equals("diagnostics/ConnectionTest")) {
                    body = "{\"result\":\"ok\",\"action\":\"\"}";
                } else {
                    status = 404;
                    body = null;
                }
            } else {
                String posted = read(exchange.getRequestBody());
                posts.add(new String[] {method, posted});
                if (method.equals("settings/isv")) {
                    if (posted.contains("\"registrationKey\"")) {
                        registered = true;
                        body = "{\"apiKey\":\"" + API_KEY + "\"}";
                    } else {
                        body = "{}";
                    }
                } else if (!API_KEY.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
                    status = 401;
                    body = null;
                } else if (method.equals("devicediscovery")) {
                    body = "{\"id\":" + posts.size() + "}";
                } else if (method.equals("deviceConfigData")) {
                    body = "{\"results\":" + posted + "}";
                } else if (method.equals("credentialsCallback")) {
                    status = 204;
                    body = null;
                } else {
                    status = 404;
                    body = null;
                }
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        start(false);
        System.out.println("JAMC API stand-in on http://127.0.0.1:" + PORT + "/api/");
    }
}
