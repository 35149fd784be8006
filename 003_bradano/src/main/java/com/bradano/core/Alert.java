package com.bradano.core;

import java.util.Date;

import uk.co.westhawk.snmp.c.W;
import uk.co.westhawk.snmp.c.o;

public class Alert {

    public int sequence = -1;
    public int internalId = -1;
    public Date dated = null;
    public int priority = 0;
    public int eventCode = 0;
    public int mibCode = -1;
    public int alertClass = -1;
    public int state = 0;
    public String mibDescription = null;
    public String source = null;
    public String sourceName = null;
    public String className = null;
    public int criticality = 0;
    public int route = 0;
    public int severity = -1;
    public int training = -1;
    public boolean acknowledged = false;

    /**
     * Keeps eventCode and mibCode equal; assigning either field directly breaks that.
     */
    public final void setMibCode(int n) {
        this.eventCode = n;
        this.mibCode = n;
    }

    @Override
    public String toString() {
        return "Alert{"
                + "internalId=" + this.internalId
                + ", mibCode=" + this.mibCode
                + ", severity=" + this.severity
                + ", training=" + this.training
                + ", mibDescription=" + this.mibDescription
                + ", class=" + this.alertClass + " (" + this.className + ")"
                + ", dated=" + this.dated
                + ", criticality=" + this.criticality
                + ", route=" + this.route
                + "}";
    }

    /**
     * Take a MAC address as received from SNMP and return it in correct format.
     *
     * @param macAddress The address as received
     * @return A MAC address in ASCII if recognised as such, otherwise as it
     * has been received, with a leading "0x" or known header stripped.
     */
    public static String normalizeMac(String macAddress) {
        // A null argument throws NullPointerException here. A string of 17 characters or fewer,
        // the length of "00:11:22:33:44:55", is returned after trimming and removing a leading 0x.
        String rtn = macAddress.trim();
        if (rtn.length() > 2 && rtn.toLowerCase().startsWith("0x")) {
            rtn = rtn.substring(2);
        }
        if (rtn.length() <= 17) {
            return rtn;
        }
        // Longer strings are judged by their first six characters. Without a colon after position
        // 0, the string is returned unchanged. One of three known headers is dropped before
        // decoding, and two printable hex bytes mean the whole string is decoded.
        String start = rtn.substring(0, 6).toLowerCase();
        if (start.indexOf(":") <= 0) {
            return rtn;
        }
        if (start.equals("01:15:") || start.equals("15:01:") || start.equals("fd:e8:")) {
            rtn = hexToAscii(rtn.substring(6));
        } else if (isPrintableHexPair(start)) {
            rtn = hexToAscii(rtn);
        }
        return rtn;
    }

    public static String hexToAscii(String input) {
        int pos = 0;
        int lastCharPos = input.length() - 1;
        StringBuilder rtn = new StringBuilder();
        try {
            // Reads two hex digits at a time, each followed by a colon or the end of the string,
            // and drops bytes outside 32 to 127. Example: "41:0a:42" gives "AB".
            while (pos < lastCharPos) {
                if (pos == lastCharPos - 1 || input.charAt(pos + 2) == ':') {
                    int val = Integer.parseInt(input.substring(pos, pos + 2), 16);
                    pos += 3;
                    if (val > 31 && val < 128) {
                        rtn.append((char) val);
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // invalid input: return what has been decoded so far
        }
        return rtn.toString();
    }

    private static boolean isPrintableHexPair(String s) {
        // Expects at least six characters in the form "xx:yy:". Returns true only when both bytes
        // lie between 32 and 127.
        if (s.charAt(2) == ':' && s.charAt(5) == ':') {
            try {
                int neh = Integer.parseInt(s.substring(0, 2), 16);
                if (neh < 32 || neh > 127) {
                    return false;
                }
                neh = Integer.parseInt(s.substring(3, 5), 16);
                if (neh < 32 || neh > 127) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Extract a MAC address from an SNMP value holding an octet string.
     *
     * @param w SNMP variable holding the MAC address
     * @return MAC address as normalised by {@link #normalizeMac(String)}, or
     * null if the value is not an octet string or cannot be read
     */
    public static String macFromSnmpValue(W w) {
        // Any exception, including one from normalizeMac, yields null.
        try {
            Object b = w.b();
            if (!(b instanceof o)) {
                return null;
            }
            o val = (o) b;

            return normalizeMac(val.toString());

        } catch (Exception e) {
            return null;
        }

    }

}
