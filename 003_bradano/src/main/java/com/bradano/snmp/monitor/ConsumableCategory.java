package com.bradano.snmp.monitor;

/** What a supply item does in the printer. */
public enum ConsumableCategory {
    NONE, IMAGING, MAINTENANCE, TRANSPORT, WASTE, FINISHING, MARKER, OTHER, UNKNOWN
}
