/*
 * Stand-in for the obfuscated class v (Counter64 value) of the westhawk SNMP stack, which no
 * registry serves. Values come from SNMP4J Counter64 (see z).
 */
package uk.co.westhawk.snmp.c;

/** Counter64. */
public class v extends m {

    private final long value;

    public v(final long value) {
        super(0x46, "Counter64");
        this.value = value;
    }

    public long a() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toUnsignedString(value);
    }
}
