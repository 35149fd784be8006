package com.bradano.snmp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class CountPollLoopTest {

    /** One pass of the count loop reads a Zebra printer with the reader its enterprise number selects. */
    @Test
    void countsAZebraPrinterWithItsVendorReader() throws Exception {
        TestDb.addDevice(821, TestDb.ZEBRA);
        new CountPollLoop(TestDb.start()).runCycle(0);
        StringBuilder counts = new StringBuilder();
        try (ResultSet rs = TestDb.start().getStatement().executeQuery(
                "SELECT count_type, count_value FROM current_counts WHERE internal_id = 821 ORDER BY count_type")) {
            while (rs.next()) {
                counts.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
            }
        }
        assertEquals("1=152340 270=21121 272=1554 273=458 10101=152340 ", counts.toString());
    }
}
