/*
 * Stand-in for the obfuscated class org.a.b.a of the westhawk SNMP stack (which no registry
 * serves): the holder of the SNMP version and the context that SnmpSession keeps.
 */
package org.a.b;

import uk.co.westhawk.snmp.c.J;
import uk.co.westhawk.snmp.c.K;

/** Holds the SNMP version and the current context. */
public class a {

    private int version;
    private J target;

    /** @return the SNMP version */
    public int a() {
        return version;
    }

    /** @return the context, or null */
    public J b() {
        return target;
    }

    /** Releases and clears the context. */
    public void c() {
        if (target instanceof K) {
            ((K) target).f();
        }
        target = null;
    }

    public void a(final J context) {
        target = context;
    }

    public void a(final int snmpVersion) {
        version = snmpVersion;
    }
}
