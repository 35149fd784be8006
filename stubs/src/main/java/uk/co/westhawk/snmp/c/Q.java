/*
 * Stand-in for the obfuscated class Q (v3 privacy protocols) of the westhawk SNMP stack, which no
 * registry serves. Each maps to an SNMP4J privacy protocol (see M).
 */
package uk.co.westhawk.snmp.c;

/** SNMPv3 privacy protocols. */
public enum Q {
    DES_PRIVACY, AES128_PRIVACY
}
