/*
 * Stand-in for the obfuscated class z (GETNEXT request) of the westhawk SNMP stack, which no
 * registry serves. The request is sent by SNMP4J, once per entry of the timeout array.
 */
package uk.co.westhawk.snmp.c;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/** A GETNEXT request for one or more OIDs, sent through a context. */
public class z {

    private final K context;
    private final List<n> oids = new ArrayList<n>();
    private int[] timeouts = {1000, 2000, 4000};
    private W[] reply;
    private boolean timedOut;
    private int retries;

    public z(final J target) {
        this.context = (K) target;
    }

    /** Adds an OID to the request. */
    public void a(final n oid) {
        oids.add(oid);
    }

    /** Sets the timeout of each try in ms; there is one try per entry. */
    public void a(final int[] tryTimeouts) {
        timeouts = tryTimeouts.clone();
    }

    /**
     * Sends the request and waits for the reply, trying once per timeout entry.
     *
     * @throws IOException if the request cannot be sent or the context was released
     * @throws G if the reply carries an error status or an exception value (end of the MIB), the
     *         agent sends a report, or v3 engine discovery fails
     */
    public void a() throws IOException, G {
        reply = null;
        timedOut = true;
        retries = 0;
        context.setReplyFrom(null);
        if (context.isDestroyed()) {
            throw new IOException("context for " + context.b() + " has been released");
        }
        final Snmp snmp = K.snmp();
        final UdpAddress address = context.address();
        synchronized (context.exchangeLock(address)) {
            final Target<UdpAddress> target = context.target(snmp, address, timeouts);
            target.setRetries(0);
            for (int i = 0; i < timeouts.length; i++) {
                target.setTimeout(timeouts[i]);
                final PDU request = context.newPdu();
                request.setType(PDU.GETNEXT);
                for (final n oid : oids) {
                    request.add(new VariableBinding(new OID(toInts(oid))));
                }
                final ResponseEvent<UdpAddress> event = snmp.send(request, target);
                if (event != null && event.getError() != null) {
                    throw new IOException("Request to " + context.b() + " failed", event.getError());
                }
                if (event == null || event.getResponse() == null) {
                    continue;
                }
                timedOut = false;
                retries = i;
                final UdpAddress from = event.getPeerAddress();
                context.setReplyFrom(from == null ? null : from.getInetAddress().getHostAddress());
                reply = read(event.getResponse(), snmp, address);
                return;
            }
        }
    }

    /** Waits for the reply; a() already waits, so there is nothing left to wait for. */
    public void j() {
    }

    /** @return true if no reply came within the tries */
    public boolean i() {
        return timedOut;
    }

    /** @return the reply varbinds in request order, or null if there is no reply */
    public W[] e() {
        return reply;
    }

    /** @return the number of retries used before the reply came */
    public int n() {
        return retries;
    }

    private W[] read(final PDU response, final Snmp snmp, final UdpAddress address) throws G {
        if (response.getType() == PDU.REPORT) {
            final String report = response.size() > 0 ? reportName(response.get(0).getOid()) : "empty report";
            if (report.startsWith("usmStatsUnknownEngineIDs")) {
                context.forgetEngine(snmp, address);
                throw new G("Report " + report + " from " + context.b() + ": Perform discovery again");
            }
            throw new G("Report " + report + " from " + context.b());
        }
        if (response.getErrorStatus() != PDU.noError) {
            throw new G("Error " + response.getErrorStatusText() + " at index " + response.getErrorIndex() + " from " + context.b());
        }
        final W[] varbinds = new W[response.size()];
        for (int i = 0; i < varbinds.length; i++) {
            final VariableBinding vb = response.get(i);
            if (vb.isException()) {
                throw new G("Exception " + vb.getVariable() + " for " + vb.getOid() + " from " + context.b());
            }
            varbinds[i] = new W(new n(toLongs(vb.getOid())), value(vb.getVariable()));
        }
        return varbinds;
    }

    private static String reportName(final OID oid) {
        final String[] names = {"usmStatsUnsupportedSecLevels", "usmStatsNotInTimeWindows", "usmStatsUnknownUserNames",
                "usmStatsUnknownEngineIDs", "usmStatsWrongDigests", "usmStatsDecryptionErrors"};
        final OID usmStats = new OID("1.3.6.1.6.3.15.1.1");
        if (oid.startsWith(usmStats) && oid.size() > usmStats.size()) {
            final int index = oid.get(usmStats.size());
            if (index >= 1 && index <= names.length) {
                return names[index - 1] + " " + oid;
            }
        }
        return oid.toString();
    }

    private static m value(final Variable variable) {
        if (variable instanceof Integer32) {
            return new k(((Integer32) variable).getValue());
        }
        if (variable instanceof Counter32 || variable instanceof Gauge32 || variable instanceof TimeTicks) {
            return new u(variable.getSyntax(), variable.getSyntaxString(), variable.toLong());
        }
        if (variable instanceof Counter64) {
            return new v(variable.toLong());
        }
        if (variable instanceof IpAddress) {
            return new o(variable.getSyntax(), variable.getSyntaxString(), ((IpAddress) variable).getInetAddress().getAddress());
        }
        if (variable instanceof OctetString) {
            return new o(variable.getSyntax(), variable.getSyntaxString(), ((OctetString) variable).getValue());
        }
        if (variable instanceof OID) {
            return new n(toLongs((OID) variable));
        }
        return new m(variable.getSyntax(), variable.getSyntaxString()) {
            @Override
            public String toString() {
                return variable.toString();
            }
        };
    }

    private static int[] toInts(final n oid) {
        final long[] ids = oid.j();
        final int[] out = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = (int) ids[i];
        }
        return out;
    }

    private static long[] toLongs(final OID oid) {
        final long[] out = new long[oid.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = oid.getUnsigned(i);
        }
        return out;
    }
}
