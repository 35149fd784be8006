package com.bradano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.bradano.core.LicenceManager;
import com.bradano.core.SnmpCredentials;
import com.bradano.core.SnmpDeviceDiscovery;
import com.bradano.snmp.SnmpSession;
import com.bradano.snmp.monitor.TestDb;
import com.bradano.standin.StandInPrinter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import uk.co.westhawk.snmp.c.I;
import uk.co.westhawk.snmp.c.K;
import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.n;

class DiscoverySchedulerTest {

    private static final String NS = "bradano-disco";

    /**
     * A range 198.18.7.1-3, routed to a network namespace this test makes, with stand-in printers on .2 and .3 and
     * none on .1 (this machine's side). run() checks the licence and then runs its whole pass inline, and the
     * device_list insert and Portal messages sit behind the licence's discovery feature, so each address goes
     * through the steps of a pass that are reachable: the fast probe (FD) then a full discovery, and the one-by-one
     * probe. Both identify the printers and stop at the licence feature; the empty address is passed over.
     */
    @Test
    void findsPrintersOverARangeInFastAndOneByOneModes() throws Exception {
        LicenceManager lm = TestDb.start();
        int port = lm.getWebinfInt("snmpport", 161);
        // a namespace left over from an interrupted run goes first
        run("ip", "netns", "del", NS);
        assumeTrue("root".equals(System.getProperty("user.name")) && run("ip", "netns", "add", NS) == 0, "needs root, ip and network namespaces");
        List<Process> printers = new ArrayList<>();
        int[] timeouts = SnmpSession.timeouts;
        try {
            ip("link", "add", "bdisco0", "type", "veth", "peer", "name", "bdisco1", "netns", NS);
            ip("addr", "add", "198.18.7.1/24", "dev", "bdisco0");
            ip("link", "set", "bdisco0", "up");
            ip("netns", "exec", NS, "ip", "addr", "add", "198.18.7.2/24", "dev", "bdisco1");
            ip("netns", "exec", NS, "ip", "addr", "add", "198.18.7.3/24", "dev", "bdisco1");
            ip("netns", "exec", NS, "ip", "link", "set", "bdisco1", "up");
            ip("netns", "exec", NS, "ip", "link", "set", "lo", "up");
            printers.add(printer("standin/generic-printer.walk", "198.18.7.2", port, "CL5000012345", "CL5000070002", "00 1B A9 12 34 56", "00 1B A9 07 00 02"));
            printers.add(printer("standin/zebra-printer.walk", "198.18.7.3", port, "18J123456789", "18J700000003", "00 07 4D 65 43 21", "00 07 4D 07 00 03"));

            Method probe = DiscoveryScheduler.class.getDeclaredMethod("sendProbe", K.class, n.class, int[].class);
            Method valid = DiscoveryScheduler.class.getDeclaredMethod("isValidAddress", short[].class);
            Field fd = DiscoveryScheduler.class.getDeclaredField("fdOid");
            probe.setAccessible(true);
            valid.setAccessible(true);
            fd.setAccessible(true);
            n fdOid = (n) fd.get(null);
            SnmpDeviceDiscovery worker = new SnmpDeviceDiscovery(new SnmpSession(lm, false), lm, "Lab");
            worker.resetLog();
            SnmpSession.timeouts = new int[] { 300 };
            // the stand-ins need a moment to start
            for (int i = 0; i < 50 && (fdProbe(probe, fdOid, worker, "198.18.7.2") == null || fdProbe(probe, fdOid, worker, "198.18.7.3") == null); i++) {
                Thread.sleep(100);
            }
            // loopback addresses are never scanned, which is why the printers stand in a namespace
            assertFalse((Boolean) valid.invoke(null, (Object) new short[] { 127, 0, 0, 2 }));
            StringBuilder found = new StringBuilder();
            for (short octet = 1; octet <= 3; octet++) {
                short[] octets = { 198, 18, 7, octet };
                assertTrue((Boolean) valid.invoke(null, (Object) octets));
                InetAddress address = InetAddress.getByName("198.18.7." + octet);
                W reply = fdProbe(probe, fdOid, worker, address.getHostAddress());
                boolean fast = reply != null && reply.a().a(fdOid)
                        && worker.discoverDevice(address, new SnmpCredentials(worker.getCommunity()));
                found.append(octet).append(fast).append(worker.probeAddress(address, 0)).append(' ');
            }
            assertEquals("1falsefalse 2truetrue 3truetrue ", found.toString());
            String log = worker.getLog().toString();
            assertTrue(log.contains("No SNMP response from 198.18.7.1")
                    && log.contains("Device IP address: 198.18.7.2, Serial number: CL5000070002, MAC address: 001BA9070002")
                    && log.contains("Device IP address: 198.18.7.3, Serial number: 18J700000003, MAC address: 00074D070003, Host name: ZBR-STANDIN, Manufacturer: Zebra")
                    && log.contains("Discovery is disabled under the current licence options"), log);
        } finally {
            SnmpSession.timeouts = timeouts;
            for (Process p : printers) {
                p.destroy();
                p.waitFor();
            }
            run("ip", "netns", "del", NS);
            run("ip", "link", "del", "bdisco0");
        }
    }

    /** One FD probe as a fast pass sends it, on a context released afterwards. */
    private static W fdProbe(Method probe, n fdOid, SnmpDeviceDiscovery worker, String host) throws Exception {
        I context = new I(host, worker.getPort());
        context.a(worker.getCommunity());
        try {
            return (W) probe.invoke(null, context, fdOid, new int[] { 300 });
        } finally {
            context.f();
        }
    }

    /** A stand-in printer in its own JVM inside the namespace: a shipped data file with text replaced (pairs of old, new). */
    private static Process printer(String dataFile, String ip, int port, String... replace) throws Exception {
        String walk = new String(StandInPrinter.class.getClassLoader().getResourceAsStream(dataFile).readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < replace.length; i += 2) {
            walk = walk.replace(replace[i], replace[i + 1]);
        }
        Path file = Files.createTempFile("standin", ".walk");
        file.toFile().deleteOnExit();
        Files.write(file, walk.getBytes(StandardCharsets.UTF_8));
        StringBuilder cp = new StringBuilder();
        for (Class<?> c : new Class<?>[] { StandInPrinter.class, org.snmp4j.Snmp.class, org.slf4j.Logger.class }) {
            cp.append(Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI())).append(File.pathSeparator);
        }
        return new ProcessBuilder("ip", "netns", "exec", NS, Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp.toString(), StandInPrinter.class.getName(), file.toString(), ip, String.valueOf(port), "0")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static void ip(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "ip";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, run(command), String.join(" ", command));
    }

    /** @return the exit code, or -1 if the command cannot be run */
    private static int run(String... command) throws InterruptedException {
        try {
            return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
