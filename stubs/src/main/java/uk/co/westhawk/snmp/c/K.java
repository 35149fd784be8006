/*
 * Stand-in for the obfuscated class K (base SNMP context) of the westhawk SNMP stack, which no
 * registry serves. Requests go out through one shared SNMP4J session (see z).
 */
package uk.co.westhawk.snmp.c;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** A host and port that requests are sent to, with the address the last reply came from. */
public abstract class K implements J {

    private static Snmp shared;
    private static USM sharedUsm;

    private final String host;
    private final int port;
    private volatile String replyFrom;
    private volatile boolean destroyed;

    protected K(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String b() {
        return host;
    }

    @Override
    public String c() {
        return replyFrom;
    }

    /** Releases the context; later requests through it fail. */
    public void f() {
        destroyed = true;
        replyFrom = null;
    }

    final void setReplyFrom(final String address) {
        replyFrom = address;
    }

    final boolean isDestroyed() {
        return destroyed;
    }

    final UdpAddress address() throws IOException {
        return new UdpAddress(InetAddress.getByName(host), port);
    }

    /** @return a new empty request PDU of this context's kind */
    abstract PDU newPdu();

    /**
     * Prepares the target for one exchange.
     *
     * @param snmp the shared session
     * @param address the resolved agent address
     * @param timeouts the timeout of each try in ms
     * @return the target
     * @throws G if the target cannot be prepared (v3 engine discovery failed)
     */
    abstract Target<UdpAddress> target(Snmp snmp, UdpAddress address, int[] timeouts) throws IOException, G;

    /** @return the object exchanges through this context hold while they run */
    Object exchangeLock(final UdpAddress address) {
        return new Object();
    }

    /** Called when the agent reported an unknown engine ID. */
    void forgetEngine(final Snmp snmp, final UdpAddress address) {
    }

    /** @return the SNMP4J session shared by all contexts, opened on first use */
    static synchronized Snmp snmp() throws IOException {
        if (shared == null) {
            final SecurityProtocols protocols = SecurityProtocols.getInstance();
            protocols.addAuthenticationProtocol(new AuthMD5());
            protocols.addAuthenticationProtocol(new AuthSHA());
            protocols.addAuthenticationProtocol(new AuthHMAC128SHA224());
            protocols.addAuthenticationProtocol(new AuthHMAC192SHA256());
            protocols.addAuthenticationProtocol(new AuthHMAC256SHA384());
            protocols.addAuthenticationProtocol(new AuthHMAC384SHA512());
            protocols.addPrivacyProtocol(new PrivDES());
            protocols.addPrivacyProtocol(new PrivAES128());
            final USM usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
            final MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv1());
            dispatcher.addMessageProcessingModel(new MPv2c());
            dispatcher.addMessageProcessingModel(new MPv3(usm));
            final Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
            snmp.listen();
            sharedUsm = usm;
            shared = snmp;
        }
        return shared;
    }

    static synchronized USM usm() throws IOException {
        snmp();
        return sharedUsm;
    }
}
