package com.bradano.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the vendor's licence server, which no registry serves, so that the installer
 * (002, -u:) and the service (003, web_access.url) can be run on this machine. It listens on
 * the loopback address only, answers the connection test (GET /) and refuses every licence
 * request (GET /lic/...). It never issues a licence or a key.
 * <p>
 * Usage: {@code java com.bradano.standin.LicenceServerStandIn [port]}; the port defaults to 80,
 * the port the installer and the service use for http.
 */
public final class LicenceServerStandIn {

    /** Body of every answer to a licence request; the service reads it as an invalid licence. */
    public static final String REFUSAL = "LICENCE INVALID";

    private final HttpServer server;

    private LicenceServerStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port port to listen on
     * @return the running stand-in
     * @throws IOException if the port cannot be bound
     */
    public static LicenceServerStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenceServerStandIn::answer);
        server.start();
        return new LicenceServerStandIn(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if (path.startsWith("/lic")) {
            body = REFUSAL;
        } else if (path.isEmpty() || path.equals("/")) {
            body = "Test successful";
        } else {
            status = 404;
            body = "Not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("Licence server stand-in on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port
                + " (refuses every licence request)");
    }
}
