package com.bradano.snmp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PageCountTaskTest {

    /** The lifetime marker count of a printer the count loop has no vendor reader for. */
    @Test
    void readsTheLifetimeCount() throws Exception {
        TestDb.addDevice(601, TestDb.GENERIC);
        PageCountTask task = new PageCountTask();
        task.setDeviceId(601);
        task.run();
        assertEquals("48213", TestDb.query("SELECT count_value FROM current_counts WHERE internal_id = 601 AND count_type = 1"));
    }
}
