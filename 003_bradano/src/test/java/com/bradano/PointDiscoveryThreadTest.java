package com.bradano;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradano.core.HashAlgorithm;
import com.bradano.core.LicenceManager;
import com.bradano.core.PrivacyAlgorithm;
import com.bradano.core.SnmpCredentials;
import com.bradano.snmp.monitor.TestDb;

import org.junit.jupiter.api.Test;

class PointDiscoveryThreadTest {

    /** A disc_items host whose printer answers SNMP v3 only is found with the v3 credentials kept in snmp_creds. */
    @Test
    void findsAV3OnlyHostWithTheStoredCredentials() throws Exception {
        LicenceManager lm = TestDb.start();
        // the generic printer with its own MAC address and serial, and a community nobody has
        TestDb.startPrinter("standin/generic-printer.walk", "127.0.0.4", "@community public", "@community none-" + System.nanoTime(),
                "00 1B A9 12 34 56", "00 1B A9 04 04 04", "CL5000012345", "CL5000000004");
        new SnmpCredentials("", "standin", "standin-auth-pass", "standin-priv-pass", HashAlgorithm.SHA256, PrivacyAlgorithm.AES)
                .insert(lm.getConnection2());
        lm.getStatement().executeUpdate("INSERT INTO disc_items(hostname) VALUES('127.0.0.4')");
        PointDiscoveryThread thread = new PointDiscoveryThread();
        thread.setDaemon(true);
        thread.start();
        // a host found (and new) is taken off the list
        String enabled = "SELECT enabled FROM disc_items WHERE hostname = '127.0.0.4'";
        for (int i = 0; i < 150 && !"N".equals(TestDb.query(enabled)); i++) {
            Thread.sleep(100);
        }
        assertEquals("N", TestDb.query(enabled));
    }
}
