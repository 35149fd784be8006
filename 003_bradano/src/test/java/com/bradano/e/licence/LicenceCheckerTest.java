package com.bradano.e.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bradano.http.HttpSettings;
import com.bradano.http.ProxySettings;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * The licence server is reached through an HTTP proxy on this machine, which answers as a server
 * that refuses the licence.
 */
class LicenceCheckerTest {

    private static LicenceServerResponse check(int status, String reply) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            HttpSettings settings = new HttpSettings();
            settings.setHost("licence.test");
            settings.setUsername("evaluser");
            settings.setPassword("pw");
            settings.setProxy(new ProxySettings("127.0.0.1", server.getAddress().getPort(), Proxy.Type.HTTP));
            LicenceRequest request = new LicenceRequest();
            request.setKeyAndType("0123456789ab", LicenceType.TYPE_ONE);
            request.setEmail("admin@x.example");
            request.setProvider("prov");
            request.setVersion("6.20.2.31");
            return LicenceChecker.checkLicence(settings, request);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void refusalsMapToTheirStatus() throws Exception {
        assertEquals(LicenceStatus.INVALID, check(200, "INVALID").getResponseType());
        assertEquals(LicenceStatus.EXPIRED, check(200, "EXPIRED").getResponseType());
        LicenceServerResponse trial = check(200, "HTTP/1.0 200 OK\nMKEY=x\nTRIAL");
        assertEquals(LicenceStatus.KEY_ONLY, trial.getResponseType());
        assertNull(trial.getResponseDetails());
        assertEquals(LicenceStatus.SERVER_ERROR, check(503, "busy").getResponseType());
    }
}
