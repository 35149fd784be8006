package com.bradano.snmp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradano.core.LicenceManager;
import com.bradano.snmp.SnmpSession;

import java.sql.Statement;

import org.junit.jupiter.api.Test;

class AlertScannerTest {

    /** One pass of the alert loop suspends a printer that does not answer and one whose serial has changed. */
    @Test
    void suspendsAnUnansweringAndAChangedPrinter() throws Exception {
        LicenceManager lm = TestDb.start();
        TestDb.addDevice(811, "127.0.0.5");
        TestDb.addDevice(812, TestDb.ZEBRA);
        Statement s = lm.getStatement();
        s.executeUpdate("UPDATE monitor_list SET mfr_serial = '18J000000000' WHERE internal_id = 812");
        lm.setWebinfParam("device_poll_delay_adaptive", "N");
        lm.setWebinfInt("device_poll_delay", 0);
        int[] timeouts = SnmpSession.timeouts;
        SnmpSession.timeouts = new int[] { 300 };
        try {
            new AlertScanner(lm, new AlertProcessor(lm)).processAlerts();
        } finally {
            SnmpSession.timeouts = timeouts;
        }
        String alert = "SELECT RTRIM(CHAR(ekm4_code))||','||reason FROM alerts WHERE mib_class = 15 AND internal_id = ";
        assertEquals("-10,Monitoring suspended: Device busy/unavailable at IP 127.0.0.5", TestDb.query(alert + 811));
        assertEquals("-5,Monitoring suspended: Different device detected at IP 127.0.0.3: Serial (expected 18J000000000, got 18J123456789)",
                TestDb.query(alert + 812));
        assertEquals("N", TestDb.query("SELECT MAX(contactable) FROM monitor_list WHERE internal_id IN (811, 812)"));
        // out of the other loops' way
        s.executeUpdate("DELETE FROM device_list WHERE internal_id IN (811, 812)");
        s.executeUpdate("DELETE FROM monitor_list WHERE internal_id IN (811, 812)");
    }
}
