package com.bradano.command2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.Base64Encoder;
import com.bradano.CustomBase64InputStream;
import com.bradano.core.LicenceManager;
import com.bradano.e.scheduler.OperatingSystem;
import com.bradano.firmware.PrinterFirmware;
import com.bradano.jamc.JamcSetup;
import com.bradano.snmp.monitor.TestDb;
import com.bradano.standin.JamcApiStandIn;
import com.bradano.standin.LicenceServerStandIn;
import com.bradano.standin.StandInPrinter;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chat commands whose jobs reach programs outside the service, each against its stand-in on this machine. */
public class ExternalJobsTest {

    private static LicenceManager lm;

    @BeforeAll
    static void connect() throws Exception {
        lm = TestDb.start();
        CommandHandlerTest.connect();
    }

    @AfterAll
    static void disconnect() {
        CommandHandlerTest.disconnect();
    }

    private static String send(String from, String body) {
        return CommandHandlerTest.send(from, body);
    }

    @Test
    void levelReportIsMailedOverSmtp() throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            lm.setWebinfParam("host.name", "127.0.0.1");
            lm.setWebinfInt("mail_port", smtp.getSmtp().getPort());
            lm.setWebinfParam("sender", "dca@example.test");
            // one reading of a toner: the usual case, with no later reading to pair it with
            lm.getStatement().executeUpdate("INSERT INTO toner_monitor(internal_id,mfr_serial,toner,toner_max,toner_current,epoch)"
                    + " VALUES(9501,'S9501','Black',2000,1500,CURRENT_TIMESTAMP)");
            lm.getStatement().executeUpdate("INSERT INTO toner_monitor(internal_id,mfr_serial,toner,toner_number,toner_max,toner_current,epoch)"
                    + " VALUES(9501,'S9501','Cyan',2,2000,1000,CURRENT_TIMESTAMP)");
            assertTrue(send("guest", "list levels email ops@example.test").endsWith(" sent summary consumable usage message."));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("Consumable Level Report", mails[0].getSubject());
            assertEquals("ops@example.test", mails[0].getAllRecipients()[0].toString());
            // the device's second consumable row starts with two empty cells
            assertTrue(((String) ((MimeMultipart) mails[0].getContent()).getBodyPart(0).getContent()).contains("<tr><td></td><td></td><td>2</td><td>Cyan</td>"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    void jamcCommandsReachTheJamcApi() throws Exception {
        assertEquals("JAMC is absent or offline", send("guest", "jamcstatus"));
        JamcApiStandIn api = JamcApiStandIn.start(true);
        try {
            assertTrue(send("guest", "jamcstatus").startsWith("JAMC is running, version: 5.2.0, status: OK, connectivity: ok"));
            // the other JAMC commands are for the Windows service only: run them as on Windows
            lm.setWebinfInt("x_hpsds_mode", 128);
            lm.setWebinfParam("x_hpjamc_api_key", Base64Encoder.encode(JamcApiStandIn.API_KEY).toString());
            JamcSetup.configure(lm);
            osName("windows 10");
            assertTrue(send("guest", "get jamcapiresp using settings").contains("\"connectorId\": \"" + JamcApiStandIn.CONNECTOR_ID));
            assertTrue(send("guest", "get jamcdevconfig using " + TestDb.GENERIC + " item hostname").contains("\"name\": \"hostname\""));
            assertTrue(api.posts("deviceConfigData").get(0).contains("\"ipAddress\":\"" + TestDb.GENERIC));
            assertTrue(send("boss", "restart jamc now").endsWith(" will attempt to restart the HP JAMC service"));
        } finally {
            osName(System.getProperty("os.name").toLowerCase());
            lm.setWebinfInt("x_hpsds_mode", 0);
            JamcSetup.configure(lm);
            api.stop();
        }
    }

    /** Sets the operating system name the service read at start. */
    private static void osName(String name) throws Exception {
        Field f = OperatingSystem.class.getDeclaredField("osName");
        Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        u.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) u.get(null);
        unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), name);
    }

    @Test
    void zebraStatusAndFirmwareUpdateReachThePrinter() throws Exception {
        String ip = "127.0.0.94";
        StandInPrinter zebra = new StandInPrinter("standin/zebra-printer.walk", ip, lm.getWebinfInt("snmpport", 161), 9100);
        zebra.start();
        byte[] firmware = "^XA firmware V75.20.02Z ^XZ".getBytes(StandardCharsets.ISO_8859_1);
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            ex.sendResponseHeaders(200, firmware.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(firmware);
            }
        });
        files.start();
        try {
            TestDb.addDevice(9401, ip);
            assertTrue(send("guest", "zebra status using 9401").contains("Head Clean Count: 1204 INCHES"));
            lm.setWebinfParam("zebra_firmware_url", "http://127.0.0.1:" + files.getAddress().getPort() + "/fw/");
            StringBuilder sum = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(firmware)) {
                sum.append(String.format("%02x", b));
            }
            send("guest", "zebra firmware update using " + ip + " V75.20.02Z.zpl 0123456789abcdef");
            assertTrue(zebraReported("message.firmware.integrity.failed"));
            assertNull(zebra.getLastFirmware());
            send("guest", "zebra firmware update using " + ip + " V75.20.02Z.zpl " + sum);
            assertTrue(zebraReported("message.firmware.upgrade.complete"));
            assertArrayEquals(firmware, zebra.getLastFirmware());
        } finally {
            files.stop(0);
            zebra.stop();
        }
    }

    /** Waits up to 20 s for the status among the Zebra reports queued for the Portal, then for the update task to end. */
    private static boolean zebraReported(String status) throws Exception {
        boolean seen = false;
        for (int i = 0; i < 200 && (!seen || PrinterFirmware.isRegistered(9401)); i++) {
            Thread.sleep(100);
            try (ResultSet rs = lm.getStatement().executeQuery("SELECT message FROM sandf WHERE subject='Zebra'")) {
                while (rs.next()) {
                    seen |= CustomBase64InputStream.decode(rs.getString(1).substring(7)).toString().contains(status);
                }
            }
        }
        return seen;
    }

    @Test
    void portalResetReportsTheRefusalAndChangesNothing() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        LicenceServerStandIn server = LicenceServerStandIn.start(port);
        Field cache = LicenceManager.class.getDeclaredField("m_proxyConfig");
        cache.setAccessible(true);
        cache.set(null, null);
        lm.setWebinfParam("x!host", "127.0.0.1");
        lm.setWebinfInt("x!port", port);
        lm.setWebinfParam("x!h_proxyType", "H");
        try {
            String reply = send("boss", "reset portal with ls=licence.test, lpc=P1, lk=112233aabbcc");
            assertTrue(reply.contains("Unexpected licence response type " + com.bradano.e.licence.LicenceStatus.INVALID), reply);
            assertTrue(reply.endsWith("Reset failed, unable to obtain licence"), reply);
            assertEquals(0, new File(LicenceManager.homeDir).list((d, n) -> n.startsWith("archive")).length);
        } finally {
            lm.setWebinfParam("x!host", "");
            cache.set(null, null);
            server.stop();
        }
    }

    @Test
    void updateAndRestartCommandsReportTheLauncherFailure() throws Exception {
        System.setProperty("install4j.appDir", LicenceManager.homeDir);
        try {
            assertTrue(send("boss", "doupdatecheck").contains("An update check will now be performed."));
            assertEquals("AU", TestDb.query("SELECT mod_name FROM mon_log WHERE comment LIKE 'Checking for available updates%'"));
        } finally {
            System.clearProperty("install4j.appDir");
        }
        assertTrue(send("boss", "restart service now").endsWith(" failed to restart service."));
        assertTrue(send("boss", "restart ewsproxy now").endsWith(" command unavailable"));
        assertTrue(send("guest", "=EWS{\"DeviceId\":9401,\"IpAddress\":\"127.0.0.94\"}").contains("\"StatusReason\":\"LocalProxyNotInstalled\""));
    }
}
