package com.bradano.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bradano.command.MibConstants;
import com.bradano.core.SnmpCredentials;
import com.bradano.snmp.monitor.TestDb;

import org.junit.jupiter.api.Test;

import uk.co.westhawk.snmp.c.n;

class SnmpSessionTest {

    @Test
    void readsAndWalksAPrinterAndCountsTheRequests() throws Exception {
        SnmpSession s = TestDb.session(TestDb.GENERIC);
        int requests = SnmpStats.requestCount, successes = SnmpStats.successCount;
        assertEquals("standin-laser", s.getValueString(MibConstants.sysNameOid));
        // the six supply descriptions, and the walk stops at the end of their column
        assertEquals(6, s.walk(new n("1.3.6.1.2.1.43.11.1.1.6"), false, false, 0).size());
        assertEquals(8, SnmpStats.requestCount - requests);
        assertEquals(8, SnmpStats.successCount - successes);
        VarBind descr = new VarBind(s.get(new n(MibConstants.sysDescrOid)));
        assertEquals(3, descr.getOidLong(1));
        assertEquals(0, descr.getOidLong(8));
    }

    @Test
    void anUnansweredRequestIsAFailure() throws Exception {
        SnmpSession s = TestDb.session(TestDb.GENERIC);
        s.setCredentials(new SnmpCredentials("not-the-community"), TestDb.GENERIC);
        int[] timeouts = SnmpSession.timeouts;
        SnmpSession.timeouts = new int[] { 300 };
        int failures = SnmpStats.failureCount;
        try {
            assertNull(s.getValueString(MibConstants.sysNameOid));
        } finally {
            SnmpSession.timeouts = timeouts;
        }
        assertEquals(1, SnmpStats.failureCount - failures);
    }
}
