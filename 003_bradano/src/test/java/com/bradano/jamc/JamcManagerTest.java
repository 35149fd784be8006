package com.bradano.jamc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.core.LicenceManager;
import com.bradano.core.SnmpCredentials;
import com.bradano.jamc.task.DeviceNotifyTask;
import com.bradano.jamc.task.TaskQueue;
import com.bradano.snmp.monitor.TestDb;
import com.bradano.standin.JamcApiStandIn;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** JAMC registration, the task queue and the credentials callback against the JAMC API stand-in. */
public class JamcManagerTest {

    @Test
    void registersNotifiesAndAnswersCredentialCallbacks() throws Exception {
        LicenceManager lm = TestDb.start();
        TestDb.addDevice(9301, TestDb.GENERIC);
        lm.setWebinfParam("x_hpjamc_reg_key", "REG-0123456789");
        JamcApiStandIn api = JamcApiStandIn.start(false);
        try {
            assertEquals(JamcStatus.OK, JamcManager.updateStatus(lm));
            assertEquals(JamcApiStandIn.CONNECTOR_ID, JamcManager.getConnectorId());

            JamcManager.startServices(lm);
            TaskQueue.getInstance().enqueue(new DeviceNotifyTask(TestDb.GENERIC, new SnmpCredentials("public")));
            for (int i = 0; i < 50 && api.posts("devicediscovery").isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(api.posts("devicediscovery").get(0).contains("{\"Password\":\"public\"}"), api.posts("devicediscovery").toString());

            int port = new JSONObject(api.posts("credentialsCallback").get(0)).getInt("port");
            String request = "[{\"Addressing\":{\"Address\":\"" + TestDb.GENERIC + "\"}}]";
            HttpURLConnection ok = callback(port, JamcManager.getIsvApiKey(lm), request);
            assertEquals(200, ok.getResponseCode());
            JSONObject creds = new JSONObject(new String(ok.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("Results").getJSONObject(0).getJSONObject("DeviceCredentials");
            assertEquals("public", creds.getJSONObject("SnmpV1V2Read").getString("Password"));
            assertEquals(401, callback(port, "wrong-key", request).getResponseCode());
        } finally {
            api.stop();
        }
    }

    private static HttpURLConnection callback(int port, String key, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/credentials").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("x-api-key", key);
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return http;
    }
}
