package com.bradano.command2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.core.LicenceManager;
import com.bradano.snmp.monitor.TestDb;

import org.jivesoftware.smack.packet.Message;
import org.junit.jupiter.api.Test;

class RemoteCommandHandlerTest {

    private static boolean send(LicenceManager lm, String from, String subject, String body) {
        Message m = new Message();
        m.setFrom(from + "@localhost/portal");
        m.setSubject(subject);
        m.setBody(body);
        return RemoteCommandHandler.handleMessage(m, lm);
    }

    @Test
    void portalSetsDisablesAndDeletesDiscoverySchedules() throws Exception {
        LicenceManager lm = TestDb.start();
        lm.setWebinfParam("x_im_datadest", "portal@localhost");
        assertTrue(send(lm, "portal", null, "=DD *"));
        assertTrue(send(lm, "portal", "SetDiscovery", "=XXX 7,LAB,127.0.1.0,9,R"));
        assertEquals("LAB", TestDb.query("SELECT range_name FROM dschedule WHERE row_id=7"));
        // a range the Portal had not sent before starts in Fast mode
        assertEquals("F", TestDb.query("SELECT schedule_type FROM dschedule WHERE row_id=7"));
        assertTrue(send(lm, "portal", "DisableDiscovery", "=XXXXX 7"));
        assertEquals("N", TestDb.query("SELECT schedule_type FROM dschedule WHERE row_id=7"));
        assertFalse(send(lm, "guest", "DeleteDiscovery", "=XXX 7"));
        assertEquals("LAB", TestDb.query("SELECT range_name FROM dschedule WHERE row_id=7"));
        assertTrue(send(lm, "portal", "DeleteDiscovery", "=XXX 7"));
        assertEquals(null, TestDb.query("SELECT range_name FROM dschedule WHERE row_id=7"));
    }
}
