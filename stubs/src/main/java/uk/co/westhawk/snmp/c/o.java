/*
 * Stand-in for the obfuscated class o (OCTET STRING value) of the westhawk SNMP stack, which no
 * registry serves. Values come from SNMP4J OctetString, IpAddress and Opaque (see z).
 */
package uk.co.westhawk.snmp.c;

import java.nio.charset.StandardCharsets;

/** OCTET STRING (also IpAddress and Opaque). */
public class o extends m {

    private final byte[] value;

    public o(final String text) {
        this(0x04, "OCTET STRING", text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public o(final int tag, final String typeName, final byte[] value) {
        super(tag, typeName);
        this.value = value.clone();
    }

    /** @return a copy of the bytes */
    public byte[] a() {
        return value.clone();
    }

    /** @return the bytes as colon separated lower-case hex, e.g. "00:1a:2b" */
    public String j() {
        final StringBuilder sb = new StringBuilder(value.length * 3);
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(Character.forDigit((value[i] >> 4) & 0xf, 16)).append(Character.forDigit(value[i] & 0xf, 16));
        }
        return sb.toString();
    }

    /** @return the bytes as text, one character per byte */
    public String k() {
        return new String(value, StandardCharsets.ISO_8859_1);
    }

    /** @return dotted text for an IpAddress, text when every byte is printable (trailing NULs dropped), else colon hex */
    @Override
    public String toString() {
        if (g() == 0x40 && value.length == 4) {
            return (value[0] & 0xff) + "." + (value[1] & 0xff) + "." + (value[2] & 0xff) + "." + (value[3] & 0xff);
        }
        int len = value.length;
        while (len > 0 && value[len - 1] == 0) {
            len--;
        }
        if (len == 0 && value.length > 0) {
            return j();
        }
        for (int i = 0; i < len; i++) {
            final int b = value[i] & 0xff;
            if ((b < 0x20 || b > 0x7e) && b != '\t' && b != '\r' && b != '\n') {
                return j();
            }
        }
        return new String(value, 0, len, StandardCharsets.ISO_8859_1);
    }
}
