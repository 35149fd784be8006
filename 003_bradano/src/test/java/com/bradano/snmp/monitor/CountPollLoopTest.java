package com.bradano.snmp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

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

    /**
     * A Panasonic device (enterprise 258) gets the life count, the mapped rows of its counter table in
     * current_counts, and every row with its name in the count-code tables.
     */
    @Test
    void countsAPanasonicDeviceIntoTheCountCodeTables() throws Exception {
        TestDb.startPrinter("standin/panasonic-mfp.walk", "127.0.0.7");
        TestDb.addDevice(831, "127.0.0.7");
        Statement s = TestDb.start().getStatement();
        s.executeUpdate("UPDATE device_list SET e_oid = 258, mfr_serial = '6KA0123456' WHERE internal_id = 831");
        s.executeUpdate("UPDATE monitor_list SET e_oid = 258, mfr_serial = '6KA0123456', mac_address = '0080452A6107' WHERE internal_id = 831");
        new CountPollLoop(TestDb.start()).runCycle(0);
        StringBuilder rows = new StringBuilder();
        for (String sql : new String[] {
                "SELECT count_type, count_value, base_oid FROM current_counts WHERE internal_id = 831 ORDER BY count_type",
                "SELECT c.count_type, c.count_value, i.description FROM all_count_codes c LEFT JOIN all_count_ids i"
                        + " ON i.internal_id = c.internal_id AND i.count_type = c.count_type WHERE c.internal_id = 831 ORDER BY c.count_type"}) {
            try (ResultSet rs = TestDb.start().getStatement().executeQuery(sql)) {
                while (rs.next()) {
                    rows.append(rs.getInt(1)).append('=').append(rs.getInt(2)).append(' ').append(rs.getString(3)).append(", ");
                }
            }
            rows.append("| ");
        }
        assertEquals("1=51289 Pana, 10200=38412 PANAD, 30200=12877 PANAD, 100200=5402 PANAO, 2010200=29292 PANAD, 2015200=10567 PANAD, "
                + "2035200=10567 PANAD, | 3=9120 Copy Black & White, 4=2310 Copy Colour, 7=5402 Scan Total, 18=29292 Print Black & White, "
                + "19=10567 Print Colour, 22=38412 Total Black & White, 23=12877 Total Colour, | ", rows.toString());
    }
}
