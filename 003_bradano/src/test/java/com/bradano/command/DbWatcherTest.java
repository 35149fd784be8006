package com.bradano.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.snmp.monitor.TestDb;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The DB console as the service starts it after the licence check: requests put into db_message. */
class DbWatcherTest {

    static LicenceManager lm;

    @BeforeAll
    static void startWatcher() throws Exception {
        lm = TestDb.start();
        MonitorUtils.startConsoleWatcher();
    }

    /** Puts a request into db_message and waits up to 30 s for WatchDB's answer. */
    static String answer(String request) throws Exception {
        int id;
        try (PreparedStatement ps = lm.getStatement().getConnection()
                .prepareStatement("INSERT INTO db_message(msg_request) VALUES(?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, request);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            id = keys.getInt(1);
        }
        for (int i = 0; i < 60; i++) {
            String response = TestDb.query("SELECT msg_response FROM db_message WHERE msg_answered = 'Y' AND row_id = " + id);
            if (response != null) {
                return response;
            }
            Thread.sleep(500);
        }
        return null;
    }

    @Test
    void answersGetAndSetRequests() throws Exception {
        lm.setWebinfParam("console_probe", "42");
        assertTrue(answer("get value of console_probe").endsWith("It is 42."));
        assertTrue(answer("set snmp debug to 3").endsWith(" to 3."));
        assertEquals("3", TestDb.query("SELECT field_value FROM webinf WHERE field_name = 'snmp_debug_level'"));
        // with no lifetime page count, the page-count answer says so (rows other classes left are set aside)
        lm.getStatement().executeUpdate("UPDATE current_counts SET count_type = -1 WHERE count_type = 1");
        try {
            assertTrue(answer("get page counts").contains(" found that there are NO devices currently with lifetime page counts."));
        } finally {
            lm.getStatement().executeUpdate("UPDATE current_counts SET count_type = 1 WHERE count_type = -1");
        }
    }

    @Test
    void keepsAnsweringAfterTheDatabaseWasAway() throws Exception {
        NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("localhost"), 1527);
        server.shutdown();
        Thread.sleep(12000); // one WatchDB poll without a database
        server.start(null);
        for (int i = 0; i < 40; i++) {
            try {
                server.ping();
                break;
            } catch (Exception starting) {
                Thread.sleep(500);
            }
        }
        assertNotNull(answer("get value of x_basepath"));
    }
}
