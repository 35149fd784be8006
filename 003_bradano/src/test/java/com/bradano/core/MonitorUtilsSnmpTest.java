package com.bradano.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.monitor.TestDb;

import org.junit.jupiter.api.Test;

class MonitorUtilsSnmpTest {

    /** Enterprise (probed in the private tree), MAC, model (hrDeviceDescr) and serial. */
    @Test
    void readsTheIdentityOfAPrinterMibPrinter() throws Exception {
        SnmpSession s = TestDb.session(TestDb.GENERIC);
        assertEquals(2590, MonitorUtils.findManOid(s));
        assertEquals("001BA9123456", MonitorUtils.getMacAddress(s, 2590));
        assertEquals("Stand-in CL500", MonitorUtils.getModelName(s, 2590));
        assertEquals("CL5000012345", MonitorUtils.getSerial(s, 2590).message);
    }

    @Test
    void readsTheIdentityOfAZebraPrinter() throws Exception {
        SnmpSession s = TestDb.session(TestDb.ZEBRA);
        assertEquals(10642, MonitorUtils.findManOid(s));
        assertEquals("00074D654321", MonitorUtils.getMacAddress(s, 10642));
        assertEquals("18J123456789", MonitorUtils.getSerial(s, 10642).message);
        assertEquals("ZT410-203dpi ZPL", MonitorUtils.getModelName(s, 10642));
    }
}
