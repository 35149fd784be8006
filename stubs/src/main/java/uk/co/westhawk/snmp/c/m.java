/*
 * Stand-in for the obfuscated class m (ASN.1 value) of the westhawk SNMP stack the monitor was
 * built against; that library is served by no registry. The SNMP work is done by SNMP4J (see z).
 */
package uk.co.westhawk.snmp.c;

/** An ASN.1 value as returned in a varbind. */
public abstract class m {

    /** Library debug level, read and set by the monitor. */
    public static int a_3 = 0;

    private final int tag;
    private final String typeName;

    protected m(final int tag, final String typeName) {
        this.tag = tag;
        this.typeName = typeName;
    }

    /** @return the BER tag of the value (4 = OCTET STRING) */
    public int g() {
        return tag;
    }

    /** @return the type name, for logs */
    public String h() {
        return typeName;
    }
}
