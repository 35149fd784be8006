package com.bradano.snmp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AlertProcessorTest {

    private static String alert(int id) throws Exception {
        return TestDb.query("SELECT RTRIM(CHAR(mib_code))||','||RTRIM(CHAR(mib_class))||','||alertclass||','||reason FROM alerts WHERE internal_id = " + id);
    }

    /** A Printer-MIB alert row becomes an alert of the class its code belongs to. */
    @Test
    void readsTheAlertTable() throws Exception {
        TestDb.addDevice(401, TestDb.GENERIC);
        assertEquals(1, new AlertProcessor(TestDb.start()).processAlerts(401, TestDb.session(TestDb.GENERIC)));
        assertEquals("1104,2,CONS_LOW,Cyan toner low", alert(401));
    }

    /** A Zebra printer's warnings come from its status string (here: clean the printhead). */
    @Test
    void readsTheZebraStatus() throws Exception {
        TestDb.addDevice(402, TestDb.ZEBRA);
        assertEquals(1, new AlertProcessor(TestDb.start()).processAlerts(402, TestDb.session(TestDb.ZEBRA)));
        assertEquals("7,5,USER_ACTION,Clean Printhead", alert(402));
    }
}
