/*
 * Stand-in for the obfuscated class k (INTEGER value) of the westhawk SNMP stack, which no
 * registry serves. Values come from SNMP4J Integer32 (see z).
 */
package uk.co.westhawk.snmp.c;

/** INTEGER / Integer32. */
public class k extends m {

    private final int value;

    public k(final int value) {
        super(0x02, "INTEGER");
        this.value = value;
    }

    public int a() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
