package com.bradano.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DatabaseUpgrader on a new embedded Derby database holding only the installer's base tables.
 */
class DatabaseUpgraderTest {

    @TempDir
    Path dir;

    private Statement newDatabase(String stamp) throws SQLException {
        Connection c = DriverManager.getConnection("jdbc:derby:" + dir.resolve("db") + ";create=true", "EMBEDDED", "x");
        Statement s = c.createStatement();
        s.executeUpdate("CREATE TABLE logins(licence varchar(31))");
        s.executeUpdate("INSERT INTO logins(licence) VALUES('" + stamp + "')");
        s.executeUpdate("CREATE TABLE webinf (record_id int NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT w2_pk PRIMARY KEY,"
                + "field_name varchar(100) NOT NULL DEFAULT 'fn',field_value varchar(100) NOT NULL DEFAULT 'fv')");
        s.executeUpdate("CREATE TABLE mon_log (row_id int NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT molog_pk PRIMARY KEY,"
                + "mod_name VARCHAR(32) NOT NULL DEFAULT '?',comment VARCHAR(4096),updated TIMESTAMP)");
        return s;
    }

    private static String one(Statement s, String sql) throws SQLException {
        try (ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void freshInstallGetsTablesSeedsAndStamp() throws Exception {
        Statement s = newDatabase("7.20.0.0");
        assertTrue(new DatabaseUpgrader().checkAndUpgrade(s));

        assertEquals(DatabaseUpgrader.getCurrentVersion().toString(), one(s, "SELECT licence FROM logins"));
        String xref = one(s, "SELECT COUNT(*) FROM eoid_manid_xref");
        assertTrue(Integer.parseInt(xref) > 50, xref);
        assertTrue(Integer.parseInt(one(s, "SELECT COUNT(*) FROM alert_map")) > 0);
        for (String table : new String[] {"dschedule", "device_list", "monitor_list", "sandf", "db_message", "snmp_creds", "cons_model"}) {
            one(s, "SELECT COUNT(*) FROM " + table);
        }

        // a second start at the current version changes nothing
        assertTrue(new DatabaseUpgrader().checkAndUpgrade(s));
        assertEquals(xref, one(s, "SELECT COUNT(*) FROM eoid_manid_xref"));
        assertEquals("0", one(s, "SELECT COUNT(*) FROM mon_log WHERE mod_name='AU'"));
    }

    @Test
    void olderV20IsUpgradedAndLogged() throws Exception {
        Statement s = newDatabase("7.20.0.0");
        new DatabaseUpgrader().checkAndUpgrade(s);
        s.executeUpdate("UPDATE logins SET licence='7.20.2.20'");
        s.executeUpdate("INSERT INTO webinf(field_name,field_value) VALUES('x_im_port','80,5222'),"
                + "('snmp_timeout','500,1000,2000,4000')");

        assertTrue(new DatabaseUpgrader().checkAndUpgrade(s));
        assertEquals("5222", one(s, "SELECT field_value FROM webinf WHERE field_name='x_im_port'"));
        assertNull(one(s, "SELECT field_value FROM webinf WHERE field_name='snmp_timeout'"));
        assertEquals("Version changed from 7.20.2.20 to " + DatabaseUpgrader.getCurrentVersion(),
                one(s, "SELECT comment FROM mon_log WHERE mod_name='AU'"));
        assertEquals(DatabaseUpgrader.getCurrentVersion().toString(), one(s, "SELECT licence FROM logins"));
    }

    @Test
    void versionBelow20IsRefusedUntouched() throws Exception {
        Statement s = newDatabase("7.19.5.0");
        assertFalse(new DatabaseUpgrader().checkAndUpgrade(s));
        assertEquals("7.19.5.0", one(s, "SELECT licence FROM logins"));
        assertThrows(SQLException.class, () -> one(s, "SELECT COUNT(*) FROM device_list"));
    }
}
