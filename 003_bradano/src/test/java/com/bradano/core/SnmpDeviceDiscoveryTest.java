package com.bradano.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.monitor.TestDb;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class SnmpDeviceDiscoveryTest {

    /**
     * The worker that range discovery hands each address to (probeAddress one by one, discoverDevice after a fast
     * probe): a printer is identified, then stops at the licence's discovery feature (no licence here); an address
     * with no printer is passed over.
     */
    @Test
    void identifiesAPrinterAndPassesOverAnEmptyAddress() throws Exception {
        LicenceManager lm = TestDb.start();
        TestDb.startPrinter("standin/zebra-printer.walk", "127.0.0.6", "18J123456789", "18J600000006", "00 07 4D 65 43 21", "00 07 4D 06 06 06");
        SnmpDeviceDiscovery worker = new SnmpDeviceDiscovery(new SnmpSession(lm, false), lm, "Lab");
        worker.resetLog();
        int[] timeouts = SnmpSession.timeouts;
        SnmpSession.timeouts = new int[] { 300 };
        try {
            assertFalse(worker.probeAddress(InetAddress.getByName("127.0.0.5"), 0));
            assertTrue(worker.isNoResponse());
            assertTrue(worker.probeAddress(InetAddress.getByName("127.0.0.6"), 0));
        } finally {
            SnmpSession.timeouts = timeouts;
        }
        String log = worker.getLog().toString();
        assertTrue(log.contains("Device IP address: 127.0.0.6, Serial number: 18J600000006, MAC address: 00074D060606, Host name: ZBR-STANDIN, Manufacturer: Zebra")
                && log.contains("Discovery is disabled under the current licence options"), log);
    }
}
