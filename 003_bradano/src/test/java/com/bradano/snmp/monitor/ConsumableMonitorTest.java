package com.bradano.snmp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConsumableMonitorTest {

    @Test
    void readsTheSupplyLevels() throws Exception {
        TestDb.addDevice(501, TestDb.GENERIC);
        new ConsumableMonitor(TestDb.start()).gatherItemLevels();
        String current = " FROM toner_monitor WHERE internal_id = 501 AND is_archived = 'N'";
        assertEquals("6", TestDb.query("SELECT COUNT(*)" + current));
        assertEquals("Cyan Toner Cartridge CL500C,8", TestDb.query("SELECT toner||','||RTRIM(CHAR(toner_current))" + current + " AND toner_number = 2"));
        // the printer's "Cyan toner low" alert marks that toner low
        assertEquals("8", TestDb.query("SELECT RTRIM(CHAR(level)) FROM cons_confirm_2 WHERE internal_id = 501 AND toner_number = 2 AND event_type = 'a_low'"));
    }
}
