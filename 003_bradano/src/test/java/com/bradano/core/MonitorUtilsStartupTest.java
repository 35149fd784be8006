package com.bradano.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.snmp.monitor.TestDb;

import org.junit.jupiter.api.Test;

/** Startup steps after the licence check, as SimpleStartup calls them. */
class MonitorUtilsStartupTest {

    @Test
    void portalResyncIsOnUnlessWebinfSaysN() throws Exception {
        LicenceManager lm = TestDb.start();
        lm.deleteWebinfParam("portal_resync_enabled");
        assertTrue(MonitorUtils.isResyncEnabled(lm));
        assertEquals("Y", TestDb.query("SELECT field_value FROM webinf WHERE field_name = 'portal_resync_enabled'"));
        lm.setWebinfParam("portal_resync_enabled", "N");
        assertFalse(MonitorUtils.isResyncEnabled(lm));
    }

    @Test
    void memoryMonitorWritesMemRowsWhenAsked() throws Exception {
        LicenceManager lm = TestDb.start();
        lm.setWebinfParam("mem_mon", "Y");
        MonitorUtils.startMemoryMonitor();
        for (int i = 0; i < 40 && "0".equals(TestDb.query("SELECT count(*) FROM mon_log WHERE mod_name = 'MEM'")); i++) {
            Thread.sleep(500);
        }
        assertTrue(TestDb.query("SELECT comment FROM mon_log WHERE mod_name = 'MEM' ORDER BY row_id").startsWith("MemoryMonitor - Usage  - Heap: "));
    }
}
