package com.bradano.snmp.monitor;

import com.bradano.command.DatabaseUpgrader;
import com.bradano.core.LicenceManager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * One service database per test JVM in a temp install folder: the installer's base tables plus
 * the tables DatabaseUpgrader creates, served by LicenceManager's own network server.
 */
public final class TestDb {

    private static LicenceManager lm;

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
        return lm;
    }

    /** A monitored device at the given address (its SNMP port is webinf snmpport). */
    public static void addDevice(int id, String ip, int eoid, String serial) throws Exception {
        Statement s = lm.getStatement();
        s.executeUpdate("INSERT INTO device_list(internal_id,ip_address,e_oid,mfr_serial,snmp_level,community) VALUES("
                + id + ",'" + ip + "'," + eoid + ",'" + serial + "',1,'public')");
        s.executeUpdate("INSERT INTO monitor_list(internal_id,hostname,ipaddress,mac_address,mfr_serial,e_oid) VALUES("
                + id + ",'h" + id + "','" + ip + "','',  '" + serial + "'," + eoid + ")");
    }

    /** First column of the first row, or null. */
    public static String query(String sql) throws Exception {
        try (ResultSet rs = lm.getStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
