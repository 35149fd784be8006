/*
 * Stand-in for the obfuscated class n (OBJECT IDENTIFIER) of the westhawk SNMP stack, which no
 * registry serves. Converted to and from SNMP4J OIDs in z.
 */
package uk.co.westhawk.snmp.c;

import java.util.Arrays;

/** An OID, used both as varbind name and as value (sysObjectID). */
public class n extends m {

    private long[] ids;

    /**
     * @param dotted text such as "1.3.6.1.2.1.1.2.0" (a leading dot is allowed)
     * @throws IllegalArgumentException if the text is not a dotted list of non-negative numbers
     */
    public n(final String dotted) {
        super(0x06, "OBJECT IDENTIFIER");
        if (dotted == null) {
            throw new IllegalArgumentException("null OID");
        }
        String text = dotted.trim();
        if (text.startsWith(".")) {
            text = text.substring(1);
        }
        if (text.isEmpty()) {
            throw new IllegalArgumentException("empty OID");
        }
        final String[] parts = text.split("\\.", -1);
        ids = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                ids[i] = Long.parseLong(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad OID " + dotted, e);
            }
            if (ids[i] < 0) {
                throw new IllegalArgumentException("bad OID " + dotted);
            }
        }
    }

    public n(final long[] subIds) {
        super(0x06, "OBJECT IDENTIFIER");
        ids = subIds.clone();
    }

    /** @return the number of sub-ids */
    public int a() {
        return ids.length;
    }

    /** @return true if this OID equals p or lies under it */
    public boolean a(final n p) {
        if (p.ids.length > ids.length) {
            return false;
        }
        for (int i = 0; i < p.ids.length; i++) {
            if (p.ids[i] != ids[i]) {
                return false;
            }
        }
        return true;
    }

    /** @return the sub-id at the 0-based index */
    public long b(final int index) {
        return ids[index];
    }

    /** @return the last sub-id */
    public long i() {
        return ids[ids.length - 1];
    }

    /** @return a copy of the sub-ids */
    public long[] j() {
        return ids.clone();
    }

    /** @return a copy of the sub-ids from index from (inclusive) to to (exclusive) */
    public long[] a(final int from, final int to) {
        return Arrays.copyOfRange(ids, from, to);
    }

    /** Appends one sub-id. */
    public void a(final long subId) {
        ids = Arrays.copyOf(ids, ids.length + 1);
        ids[ids.length - 1] = subId;
    }

    /** Appends a dotted suffix such as "1.2". */
    public void a(final String suffix) {
        final n tail = new n(suffix);
        final int len = ids.length;
        ids = Arrays.copyOf(ids, len + tail.ids.length);
        System.arraycopy(tail.ids, 0, ids, len, tail.ids.length);
    }

    /** @return a negative number, zero or a positive number as this OID sorts before, equal to or after other */
    public int b(final n other) {
        final int len = Math.min(ids.length, other.ids.length);
        for (int i = 0; i < len; i++) {
            if (ids[i] != other.ids[i]) {
                return ids[i] < other.ids[i] ? -1 : 1;
            }
        }
        return Integer.compare(ids.length, other.ids.length);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof n && Arrays.equals(ids, ((n) obj).ids);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ids);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(ids[i]);
        }
        return sb.toString();
    }
}
