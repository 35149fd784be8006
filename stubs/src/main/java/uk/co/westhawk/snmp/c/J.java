/*
 * Stand-in for the obfuscated interface J (SNMP context) of the westhawk SNMP stack, which no
 * registry serves.
 */
package uk.co.westhawk.snmp.c;

/** The target of requests. */
public interface J {

    /** @return the SNMP version: 1, 2 (v2c) or 3 */
    int a();

    /** @return the host requests are sent to */
    String b();

    /** @return the address the last reply came from, or null if none came */
    String c();
}
