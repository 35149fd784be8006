/*
 * Stand-in for the obfuscated class u (unsigned 32-bit value) of the westhawk SNMP stack, which no
 * registry serves. Values come from SNMP4J Counter32, Gauge32 and TimeTicks (see z).
 */
package uk.co.westhawk.snmp.c;

/** Counter32, Gauge32 or TimeTicks. */
public class u extends m {

    private final long value;

    public u(final int tag, final String typeName, final long value) {
        super(tag, typeName);
        this.value = value;
    }

    public long a() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
