package com.bradano.snmp.monitor;

import com.bradano.command.DatabaseUpgrader;
import com.bradano.command2.WatchThread;
import com.bradano.core.LicenceManager;
import com.bradano.core.SnmpCredentials;
import com.bradano.snmp.SnmpSession;
import com.bradano.standin.StandInPrinter;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * One service database per test JVM in a temp install folder: the installer's base tables plus
 * the tables DatabaseUpgrader creates, served by LicenceManager's own network server.
 */
public final class TestDb {

    /** Loopback addresses of the stand-in printers; 127.0.0.1 is the service's own address. */
    public static final String GENERIC = "127.0.0.2", ZEBRA = "127.0.0.3";

    private static LicenceManager lm;
    private static boolean printers;
    /** lm's connection when the portal queue was made; another one means a class restarted the network server. */
    private static Connection queued;

    public static synchronized LicenceManager start() throws Exception {
        if (lm == null) {
            File dir = Files.createTempDirectory("mon003").toFile();
            LicenceManager.homeDir = dir.getPath();
            try (Connection c = DriverManager.getConnection("jdbc:derby:" + dir + File.separator + "db;create=true", "EMBEDDED", "x");
                 Statement s = c.createStatement()) {
                s.executeUpdate("CREATE TABLE logins(licence varchar(31))");
                s.executeUpdate("INSERT INTO logins(licence) VALUES('7.20.0.0')");
                s.executeUpdate("CREATE TABLE webinf (record_id int NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT w2_pk PRIMARY KEY,"
                        + "field_name varchar(100) NOT NULL DEFAULT 'fn',field_value varchar(100) NOT NULL DEFAULT 'fv')");
                s.executeUpdate("CREATE TABLE security (owner VARCHAR(128) NOT NULL DEFAULT '?',licence_key VARCHAR(128) NOT NULL DEFAULT '?',"
                        + "expiry_key VARCHAR(128) NOT NULL DEFAULT '?',expiry_date VARCHAR(128) NOT NULL DEFAULT '?',"
                        + "monitor VARCHAR(4) NOT NULL DEFAULT 'BD',device_count int NOT NULL DEFAULT 25)");
                s.executeUpdate("CREATE TABLE mon_log (row_id int NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT molog_pk PRIMARY KEY,"
                        + "mod_name VARCHAR(32) NOT NULL DEFAULT '?',comment VARCHAR(4096),updated TIMESTAMP)");
                new DatabaseUpgrader().checkAndUpgrade(s);
            }
            lm = new LicenceManager(true);
        }
        // reconnects after another class restarted the network server, which also drops the connection of
        // a portal queue that no started watch renews
        lm.getStatement();
        if (LicenceManager.portalClient == null
                || lm.getConnection2() != queued && LicenceManager.portalClient.getState() == Thread.State.NEW) {
            // the portal queue as it stands before the XMPP link is up: messages wait in sandf
            LicenceManager.portalClient = new WatchThread();
            queued = lm.getConnection2();
        }
        if (!printers) {
            // one free UDP port for both, set as the service's SNMP port
            int port;
            try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(GENERIC))) {
                port = probe.getLocalPort();
            }
            new StandInPrinter("standin/generic-printer.walk", GENERIC, port, 0).start();
            new StandInPrinter("standin/zebra-printer.walk", ZEBRA, port, 0).start();
            lm.setWebinfInt("snmpport", port);
            printers = true;
        }
        return lm;
    }

    /** One more stand-in on the service's SNMP port: a shipped data file with text replaced (pairs of old, new). */
    public static void startPrinter(String dataFile, String ip, String... replace) throws Exception {
        String walk = new String(StandInPrinter.class.getClassLoader().getResourceAsStream(dataFile).readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < replace.length; i += 2) {
            walk = walk.replace(replace[i], replace[i + 1]);
        }
        Path file = Files.createTempFile("standin", ".walk");
        Files.write(file, walk.getBytes(StandardCharsets.UTF_8));
        StandInPrinter printer = new StandInPrinter(file.toString(), ip, start().getWebinfInt("snmpport", 161), 0);
        Files.delete(file);
        printer.start();
    }

    /** A v1 session to the given address, as the service opens one. */
    public static SnmpSession session(String ip) throws Exception {
        SnmpSession s = new SnmpSession(start());
        s.setCredentials(new SnmpCredentials("public"), ip);
        return s;
    }

    /** A monitored device with the identity its stand-in reports. */
    public static void addDevice(int id, String ip) throws Exception {
        boolean zebra = ZEBRA.equals(ip);
        int eoid = zebra ? 10642 : 2590;
        String serial = zebra ? "18J123456789" : "CL5000012345", mac = zebra ? "00074D654321" : "001BA9123456";
        Statement s = start().getStatement();
        s.executeUpdate("INSERT INTO device_list(internal_id,ip_address,e_oid,mfr_serial,snmp_level,community) VALUES("
                + id + ",'" + ip + "'," + eoid + ",'" + serial + "',1,'public')");
        s.executeUpdate("INSERT INTO monitor_list(internal_id,hostname,ipaddress,mac_address,mfr_serial,e_oid,contactable) VALUES("
                + id + ",'h" + id + "','" + ip + "','" + mac + "','" + serial + "'," + eoid + ",'Y')");
    }

    /** First column of the first row, or null. */
    public static String query(String sql) throws Exception {
        try (ResultSet rs = lm.getStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
