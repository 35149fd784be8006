/*
 * Holds compiled regular expressions for SNMP text: one matching runs of at least four
 * colon-separated hex byte pairs, one matching a dotted numeric OID followed by " = " or a tab and
 * a value.
 */
package com.bradano.snmp;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnmpPatterns {

    private static final Logger logger = LoggerFactory.getLogger(SnmpPatterns.class);
    private static final Pattern hexPattern = Pattern.compile("^[0-9A-Fa-f]{2}(?:\\:[0-9A-Fa-f]{2}){3,}?");

    private final HashMap entries = new HashMap();
    private final Pattern oidPattern1;

    public SnmpPatterns() {
        oidPattern1 = Pattern.compile("^((?:\\d)+(?:\\.(?:\\d)+)+)(?: = |\\t)(.*)");
    }
}
