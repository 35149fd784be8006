/*
 * Stand-in for the obfuscated class I (SNMPv1 context) of the westhawk SNMP stack, which no
 * registry serves. Builds an SNMP4J CommunityTarget.
 */
package uk.co.westhawk.snmp.c;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/** SNMPv1 context: host, port and community. */
public class I extends K {

    private volatile String community = "public";

    public I(final String host, final int port) {
        super(host, port);
    }

    /** Sets the community. */
    public void a(final String community) {
        this.community = community;
    }

    @Override
    public int a() {
        return 1;
    }

    int snmpVersion() {
        return SnmpConstants.version1;
    }

    @Override
    PDU newPdu() {
        return new PDU();
    }

    @Override
    Target<UdpAddress> target(final Snmp snmp, final UdpAddress address, final int[] timeouts) {
        final CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(address, new OctetString(community));
        target.setVersion(snmpVersion());
        return target;
    }
}
