/*
 * Stand-in for a network printer, the device the monitoring service watches; these machines have
 * none. It answers SNMP (v1, v2c, and v3 with one user) from a data file holding a printer's walk,
 * and listens on a ZPL port for the Set-Get-Do getvar and host status (~HS) commands and for a
 * firmware file, as a Zebra printer does. SNMP is done by SNMP4J.
 */
package com.bradano.standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A printer on a loopback address, or on an address of a network namespace a test made.
 * <p>
 * The data file has one entry a line, in the form snmpwalk -On prints:
 * {@code .1.3.6.1.2.1.1.5.0 = STRING: "name"} with the types STRING, Hex-STRING, INTEGER, Counter32,
 * Gauge32, Timeticks, Counter64, OID and IpAddress ({@code = ""} is an empty string). Lines
 * starting with # are comments. Other settings:
 * <ul>
 * <li>{@code @community public} the v1/v2c community</li>
 * <li>{@code @v3user name auth authPassword priv privPassword} the v3 user; auth is - (none), MD5,
 * SHA, SHA224, SHA256, SHA384 or SHA512, priv is - (none), DES or AES128</li>
 * <li>{@code @getvar name = value} a Set-Get-Do setting for the ZPL port</li>
 * <li>{@code @hs first|second|third} the three ~HS status strings</li>
 * </ul>
 */
public class StandInPrinter {

    private static final Logger LOG = LoggerFactory.getLogger(StandInPrinter.class);

    final NavigableMap<OID, Variable> mib = new TreeMap<OID, Variable>();
    final Map<String, String> settings = new HashMap<String, String>();
    String community = "public";
    String[] v3User;
    String[] hostStatus;

    private final String bindAddress;
    private final int snmpPort;
    private final int zplPort;
    private StandInSnmpAgent agent;
    private StandInZplServer zpl;

    /**
     * @param dataFile a data file path, or the name of one shipped with the stand-in
     *        ("standin/generic-printer.walk", "standin/zebra-printer.walk")
     * @param bindAddress the address to listen on: a loopback address, e.g. 127.0.0.2, or, when run in a
     *        named network namespace (one that {@code ip netns add} made), an address of that namespace
     * @param snmpPort the UDP port for SNMP
     * @param zplPort the TCP port for ZPL, or 0 for none
     * @throws IllegalArgumentException if the address is not a loopback address and this process is not
     *         in a named network namespace
     */
    public StandInPrinter(final String dataFile, final String bindAddress, final int snmpPort, final int zplPort) throws IOException {
        if (!InetAddress.getByName(bindAddress).isLoopbackAddress() && !inNamedNetworkNamespace()) {
            throw new IllegalArgumentException("The stand-in printer listens on loopback addresses or in a test's network namespace only, not " + bindAddress);
        }
        this.bindAddress = bindAddress;
        this.snmpPort = snmpPort;
        this.zplPort = zplPort;
        try (InputStream in = open(dataFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                try {
                    readLine(line.trim());
                } catch (RuntimeException e) {
                    throw new IOException(dataFile + ":" + number + ": " + e.getMessage(), e);
                }
            }
        }
    }

    /** Starts answering SNMP and, if a ZPL port was given, ZPL. */
    public synchronized void start() throws IOException {
        agent = new StandInSnmpAgent(this, bindAddress, snmpPort);
        if (zplPort > 0) {
            try {
                zpl = new StandInZplServer(this, bindAddress, zplPort);
            } catch (IOException e) {
                stop();
                throw e;
            }
        }
        LOG.info("Stand-in printer on {} with SNMP port {} and ZPL port {}: {} OIDs", bindAddress, snmpPort, zplPort, mib.size());
    }

    /** Stops answering. */
    public synchronized void stop() {
        if (agent != null) {
            agent.close();
            agent = null;
        }
        if (zpl != null) {
            zpl.close();
            zpl = null;
        }
    }

    /** @return the bytes of the last firmware file taken on the ZPL port, or null if none came */
    public synchronized byte[] getLastFirmware() {
        return zpl == null ? null : zpl.lastFirmware();
    }

    /**
     * Runs a stand-in printer until the process ends.
     *
     * @param args data file, bind address, SNMP port, ZPL port (0 for none)
     */
    public static void main(final String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: StandInPrinter <data file> <bind address> <snmp port> <zpl port>");
            System.exit(2);
        }
        final StandInPrinter printer = new StandInPrinter(args[0], args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        printer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(printer::stop));
        Thread.currentThread().join();
    }

    /** @return true if this process runs in a network namespace named under /run/netns, as a test's own */
    private static boolean inNamedNetworkNamespace() {
        final Path own = Paths.get("/proc/self/ns/net");
        try (DirectoryStream<Path> names = Files.newDirectoryStream(Paths.get("/run/netns"))) {
            for (final Path name : names) {
                if (Files.isSameFile(name, own)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // no named namespaces, or none readable
        }
        return false;
    }

    private static InputStream open(final String dataFile) throws IOException {
        if (Files.isRegularFile(Paths.get(dataFile))) {
            return new FileInputStream(dataFile);
        }
        final InputStream in = StandInPrinter.class.getClassLoader().getResourceAsStream(dataFile);
        if (in == null) {
            throw new IOException("No data file " + dataFile);
        }
        return in;
    }

    private void readLine(final String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("@community ")) {
            community = line.substring(11).trim();
        } else if (line.startsWith("@v3user ")) {
            v3User = line.substring(8).trim().split("\\s+");
            if (v3User.length != 5) {
                throw new IllegalArgumentException("@v3user needs name, auth, auth password, priv, priv password");
            }
        } else if (line.startsWith("@getvar ")) {
            final int eq = line.indexOf('=');
            settings.put(line.substring(8, eq).trim(), line.substring(eq + 1).trim());
        } else if (line.startsWith("@hs ")) {
            hostStatus = line.substring(4).trim().split("\\|");
        } else {
            final int eq = line.indexOf(" = ");
            if (eq < 0) {
                throw new IllegalArgumentException("expected: OID = TYPE: value");
            }
            final OID oid = new OID(line.substring(0, eq).trim().replaceFirst("^\\.", ""));
            mib.put(oid, value(line.substring(eq + 3).trim()));
        }
    }

    private static Variable value(final String text) {
        if ("\"\"".equals(text)) {
            return new OctetString();
        }
        final int colon = text.indexOf(':');
        final String type = text.substring(0, colon).trim();
        final String value = text.substring(colon + 1).trim();
        switch (type) {
            case "STRING":
                return new OctetString(unquote(value).getBytes(StandardCharsets.ISO_8859_1));
            case "Hex-STRING":
                return OctetString.fromHexString(value.replaceAll("\\s+", ":"));
            case "INTEGER":
                return new Integer32(Integer.parseInt(number(value)));
            case "Counter32":
                return new Counter32(Long.parseLong(number(value)));
            case "Gauge32":
                return new Gauge32(Long.parseLong(number(value)));
            case "Timeticks":
                return new TimeTicks(Long.parseLong(number(value)));
            case "Counter64":
                return new Counter64(Long.parseUnsignedLong(number(value)));
            case "OID":
                return new OID(value.replaceFirst("^\\.", ""));
            case "IpAddress":
                return new IpAddress(value);
            default:
                throw new IllegalArgumentException("unknown type " + type);
        }
    }

    /** @return the number in text such as "5", "idle(3)" or "(12345) 0:02:03.45" */
    private static String number(final String value) {
        final int open = value.indexOf('(');
        return open < 0 ? value : value.substring(open + 1, value.indexOf(')', open));
    }

    private static String unquote(final String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return value;
    }
}
