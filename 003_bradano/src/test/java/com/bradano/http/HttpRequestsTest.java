package com.bradano.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpRequestsTest {

    private HttpServer server;
    /** request URI and Authorization header of each request seen */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            boolean found = ex.getRequestURI().getPath().startsWith("/lic/");
            byte[] body = (found ? "  HTTP/1.0 200 OK\nCONTINUE \n" : "not here").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private int port() {
        return server.getAddress().getPort();
    }

    @Test
    void fetchSendsPreemptiveBasicAuthAndQuery() throws Exception {
        URI uri = HttpRequests.buildUri(HttpScheme.http, "127.0.0.1", port(), "/lic/",
                Collections.singletonMap("eml", "a b@x.example"));
        HttpResponse r = HttpRequests.fetch(uri, null, "evaluser", "pw", true);

        assertEquals(200, r.getStatusCode());
        assertEquals("HTTP/1.0 200 OK\nCONTINUE", r.getContent());
        // one request only: the credentials go with the first request, not after a 401
        assertEquals(List.of("/lic/?eml=a+b%40x.example Basic "
                + Base64.getEncoder().encodeToString("evaluser:pw".getBytes(StandardCharsets.UTF_8))), seen);
    }

    @Test
    void errorStatusAndNoServer() throws Exception {
        HttpResponse r = HttpRequests.fetch(new URI("http://127.0.0.1:" + port() + "/other"), null, "u", "p", true);
        assertEquals(404, r.getStatusCode());
        assertEquals("not here", r.getContent());

        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        HttpResponse none = HttpRequests.fetch(new URI("http://127.0.0.1:" + closedPort + "/lic/"), null, "u", "p", true);
        assertEquals(-1, none.getStatusCode());
        assertEquals("", none.getContent());
    }

    @Test
    void httpProxyGetsTheAbsoluteTargetUri() throws Exception {
        ProxySettings proxy = new ProxySettings("127.0.0.1", port(), Proxy.Type.HTTP);
        HttpResponse r = HttpRequests.fetch(new URI("http://licence.test/lic/?k=1"), proxy, "evaluser", "pw", true);

        assertEquals(200, r.getStatusCode());
        assertEquals(1, seen.size());
        assertTrue(seen.get(0).startsWith("http://licence.test/lic/?k=1 Basic "), seen.get(0));
    }
}
