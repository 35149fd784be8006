package com.bradano.snmp.monitor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.core.LicenceManager;
import com.bradano.core.SnmpMonitor;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class BaseMonitorTest {

    /** The monitoring hours and days the status command sets decide what counts as out of hours. */
    @Test
    void workingHoursComeFromTheSettings() throws Exception {
        LicenceManager lm = TestDb.start();
        lm.setWebinfInt("device_monitor_start", 730);
        lm.setWebinfInt("device_monitor_stop", 1915);
        lm.setWebinfParam("critical_days", "XXXXXX-");
        SnmpMonitor.loadWorkingHours(lm);
        // 2026-12-14 is a Monday
        assertTrue(BaseMonitor.isInWorkingHours(new GregorianCalendar(2026, 11, 14, 7, 29)));
        assertFalse(BaseMonitor.isInWorkingHours(new GregorianCalendar(2026, 11, 14, 7, 30)));
        assertFalse(BaseMonitor.isInWorkingHours(new GregorianCalendar(2026, 11, 14, 19, 15)));
        assertTrue(BaseMonitor.isInWorkingHours(new GregorianCalendar(2026, 11, 14, 19, 16)));
        assertFalse(BaseMonitor.isInWorkingHours(new GregorianCalendar(2026, 11, 19, 12, 0)));
        assertTrue(BaseMonitor.isInWorkingHours(new GregorianCalendar(2026, 11, 20, 12, 0)));
    }
}
