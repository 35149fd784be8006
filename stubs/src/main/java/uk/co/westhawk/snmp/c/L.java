/*
 * Stand-in for the obfuscated class L (SNMPv2c context) of the westhawk SNMP stack, which no
 * registry serves. Builds an SNMP4J CommunityTarget for v2c.
 */
package uk.co.westhawk.snmp.c;

import org.snmp4j.mp.SnmpConstants;

/** SNMPv2c context: host, port and community. */
public class L extends I {

    public L(final String host, final int port) {
        super(host, port);
    }

    @Override
    public int a() {
        return 2;
    }

    @Override
    int snmpVersion() {
        return SnmpConstants.version2c;
    }
}
