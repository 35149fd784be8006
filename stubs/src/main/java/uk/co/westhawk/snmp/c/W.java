/*
 * Stand-in for the obfuscated class W (varbind) of the westhawk SNMP stack, which no registry
 * serves.
 */
package uk.co.westhawk.snmp.c;

/** A variable binding: OID and value. */
public class W {

    private final n oid;
    private final m value;

    public W(final String oid, final m value) {
        this(new n(oid), value);
    }

    public W(final n oid, final m value) {
        this.oid = oid;
        this.value = value;
    }

    /** @return the OID */
    public n a() {
        return oid;
    }

    /** @return the value */
    public m b() {
        return value;
    }

    @Override
    public String toString() {
        return oid + ": " + value;
    }
}
