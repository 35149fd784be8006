/*
 * Stand-in for the obfuscated class G (PDU exception) of the westhawk SNMP stack, which no
 * registry serves.
 */
package uk.co.westhawk.snmp.c;

/** An SNMP error: error status in the reply, a v3 report, or a failed v3 engine discovery. */
public class G extends Exception {

    private static final long serialVersionUID = 1L;

    public G(final String message) {
        super(message);
    }
}
