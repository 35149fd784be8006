package com.bradano.snmp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import com.bradano.core.LicenceManager;
import com.bradano.e.licence.LicenceUtils;
import com.bradano.standin.LicenceServerStandIn;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The service started as a child JVM on a database laid out as the installer leaves it, with the
 * licence server stand-in on 127.0.0.1:80 (web_access.url) refusing. Port 1527 is freed first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SimpleStartupTest {

    @TempDir
    static Path home;
    static Path db;
    static String out;
    static int exit;
    static boolean refusing, wasServing;
    static String homeBefore = LicenceManager.homeDir;
    static NetworkServerControl server;

    @BeforeAll
    static void startService() throws Exception {
        server = new NetworkServerControl(InetAddress.getByName("localhost"), 1527);
        try {
            server.ping();
            wasServing = true;
            server.shutdown();
        } catch (Exception notServing) {
        }
        db = home.resolve("db");
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + db + ";create=true", "EMBEDDED", "x");
             Statement s = c.createStatement()) {
            // the base tables as 002's DatabaseManager.createTables and setUpDatabase leave them
            s.executeUpdate("CREATE TABLE logins(licence varchar(31))");
            s.executeUpdate("INSERT INTO logins(licence) VALUES('7.20.0.0')");
            s.executeUpdate("CREATE TABLE webinf (record_id int NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT w2_pk PRIMARY KEY,"
                    + "field_name varchar(100) NOT NULL DEFAULT 'fn',field_value varchar(100) NOT NULL DEFAULT 'fv')");
            s.executeUpdate("INSERT INTO webinf(field_name,field_value) VALUES('admin','admin@example.com'),('x_im_port','5222,443'),"
                    + "('portal_resync_enabled','N'),('xnuts','n'),('xsusan','s')");
            s.executeUpdate("CREATE TABLE accodes(thiscode BIGINT NOT NULL DEFAULT 0)");
            s.executeUpdate("INSERT INTO accodes(thiscode) VALUES(" + LicenceUtils.decodeKey("112233445566") + ")");
            s.executeUpdate("CREATE TABLE security (owner VARCHAR(128) NOT NULL DEFAULT '?',licence_key VARCHAR(128) NOT NULL DEFAULT '?',"
                    + "expiry_key VARCHAR(128) NOT NULL DEFAULT '?',expiry_date VARCHAR(128) NOT NULL DEFAULT '?',"
                    + "monitor VARCHAR(4) NOT NULL DEFAULT 'BD',device_count int NOT NULL DEFAULT 25)");
            s.executeUpdate("CREATE TABLE cust_code (customer VARCHAR(128) NOT NULL DEFAULT 'examplevendor')");
            s.executeUpdate("INSERT INTO cust_code(customer) VALUES('acme')");
            s.executeUpdate("CREATE TABLE web_access (url VARCHAR(128) NOT NULL DEFAULT 'examplevendor')");
            s.executeUpdate("INSERT INTO web_access(url) VALUES('127.0.0.1')");
            s.executeUpdate("CREATE TABLE mon_log (row_id int NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT molog_pk PRIMARY KEY,"
                    + "mod_name VARCHAR(32) NOT NULL DEFAULT '?',comment VARCHAR(4096),updated TIMESTAMP)");
        }
        closeDb();
        // a licence file with made-up keys
        Files.createDirectories(home.resolve("lic"));
        Files.writeString(home.resolve("lic/licence.lic"), "HOSTNAME=112233445566\nACCOUNT NAME=C1000@x.example\n"
                + "DEVICES SUPPORTED=25\nEXPIRY DATE=2999-01-01\nLICENCE KEY=ABCD1234\nEXPIRY KEY=EFGH5678\nMASTER KEY="
                + "m".repeat(64) + "\nMONITOR=BD\nXMPP PASS=pw\nIMSERVER=im.test\nALTIMSERVER=alt.test\nPORTAL=portal.test");
        LicenceServerStandIn standIn = null;
        try {
            standIn = LicenceServerStandIn.start(80);
            refusing = true;
        } catch (Exception cannotBind) {
        }
        try {
            runService();
        } finally {
            if (standIn != null) {
                standIn.stop();
            }
        }
    }

    @AfterAll
    static void restoreServer() throws Exception {
        closeDb();
        LicenceManager.homeDir = homeBefore;
        if (wasServing) {
            // serve TestDb's database again and reconnect its LicenceManager
            new LicenceManager(true);
            TestDb.start().getStatement();
        }
    }

    static void runService() throws Exception {
        Path log = home.resolve("out.txt");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), SimpleStartup.class.getName(), "-d:" + home)
                .directory(home.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        if (!p.waitFor(150, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        exit = p.exitValue();
        out = Files.readString(log);
    }

    static String query(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + db, "EMBEDDED", "x");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        } finally {
            closeDb();
        }
    }

    static void closeDb() {
        try {
            DriverManager.getConnection("jdbc:derby:" + db + ";shutdown=true");
        } catch (SQLException shutDown) {
        }
    }

    @Test
    @Order(1)
    void startServesUpgradesBacksUpAndRecordsSettings() throws Exception {
        assertTrue(out.contains("Derby server started"), out);
        assertTrue(query("SELECT licence FROM logins").endsWith(".20.2.31"));
        assertEquals("0", query("SELECT count(*) FROM db_message"));
        assertTrue(Files.exists(home.resolve("backup/backup0/db/service.properties")));
        assertTrue(Files.exists(home.resolve("backup/backup1/db/service.properties")));
        assertEquals(home.toString(), query("SELECT field_value FROM webinf WHERE field_name='x_basepath'"));
        assertNotNull(query("SELECT field_value FROM webinf WHERE field_name='x_last_reboot_time'"));
        assertNotNull(query("SELECT comment FROM mon_log WHERE comment LIKE 'Booted embedded version%'"));
        // the legacy master-key fields are renamed and the missing !s6 added
        assertEquals("n", query("SELECT field_value FROM webinf WHERE field_name='!s3'"));
        assertNotNull(query("SELECT field_value FROM webinf WHERE field_name='!s6'"));
    }

    @Test
    @Order(2)
    void refusedLicenceStopsTheServiceBeforeItsJobs() throws Exception {
        assumeTrue(refusing, "cannot bind 127.0.0.1:80 for the licence server stand-in");
        assertEquals(0, exit, out);
        assertTrue(out.contains("Invalid licence file - file may have been tampered with"), out);
        assertTrue(Files.exists(home.resolve("lic/licence.lic")));
        assertTrue(out.contains("Licence server responded - licence invalid - " + LicenceServerStandIn.REFUSAL));
        assertNotNull(query("SELECT comment FROM mon_log WHERE comment = 'Licence expired or invalidated. Exiting.'"));
        assertFalse(out.contains("Starting WatchDB"));
        assertTrue(out.contains("Shutdown completed"));
    }

    @Test
    @Order(3)
    void damagedDatabaseIsRestoredFromBackup() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + db, "EMBEDDED", "x"); Statement s = c.createStatement()) {
            s.executeUpdate("DROP TABLE security");
        }
        closeDb();
        runService();
        assertTrue(out.contains("Successfully restored database from backup."), out);
        assertEquals("0", query("SELECT count(*) FROM security"));
        assertNotNull(query("SELECT comment FROM mon_log WHERE comment = 'NOTICE - Database recovery from backup was performed'"));
    }

    @Test
    @Order(4)
    void shutdownHookStopsTheNetworkServer() throws Exception {
        query("SELECT count(*) FROM security"); // a database the service would give up on exits this JVM
        LicenceManager.homeDir = home.toString();
        new LicenceManager(true).closeConnection();
        server.ping();
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        Level level = root.getLevel();
        try {
            new ShutdownHook().run();
        } finally {
            root.setLevel(level);
            ((Logger) SimpleStartup.log).setLevel(null);
        }
        assertThrows(Exception.class, server::ping);
    }
}
