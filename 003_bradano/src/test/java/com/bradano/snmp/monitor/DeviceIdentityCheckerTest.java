package com.bradano.snmp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bradano.snmp.SnmpSession;

import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DeviceIdentityCheckerTest {

    /**
     * A monitored printer marked not contactable that answers as itself again is taken back; the licence's device
     * quota (none without a licence) keeps a new device_list row out of monitor_list.
     */
    @Test
    void takesBackAPrinterThatAnswersAgain() throws Exception {
        TestDb.addDevice(801, TestDb.GENERIC);
        Statement s = TestDb.start().getStatement();
        s.executeUpdate("UPDATE monitor_list SET contactable = 'N' WHERE internal_id = 801");
        s.executeUpdate("INSERT INTO device_list(internal_id,ip_address,e_oid) VALUES(802,'127.0.0.2',2590)");
        int[] timeouts = SnmpSession.timeouts;
        SnmpSession.timeouts = new int[] { 300 };
        try {
            new DeviceIdentityChecker(TestDb.start()).syncMonitorList();
        } finally {
            SnmpSession.timeouts = timeouts;
        }
        assertEquals("Y", TestDb.query("SELECT contactable FROM monitor_list WHERE internal_id = 801"));
        assertEquals("Monitoring resumed: This device is now responding",
                TestDb.query("SELECT reason FROM alerts WHERE internal_id = 801 AND mib_class = 15"));
        assertNull(TestDb.query("SELECT 1 FROM monitor_list WHERE internal_id = 802"));
        s.executeUpdate("DELETE FROM device_list WHERE internal_id = 802");
    }
}
