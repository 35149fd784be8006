/*
 * Stand-in for the obfuscated class H (v3 authentication protocols) of the westhawk SNMP stack,
 * which no registry serves. Each maps to an SNMP4J authentication protocol (see M).
 */
package uk.co.westhawk.snmp.c;

/** SNMPv3 authentication protocols. */
public enum H {
    MD5_AUTH, SHA1_AUTH, SHA224_AUTH, SHA256_AUTH, SHA384_AUTH, SHA512_AUTH
}
