package com.bradano.snmp.monitor;

/** Colour of a supply item; ASSUMED_BLACK is a marker taken to be black without saying so. */
public enum ConsumableColour {
    NONE, CYAN, MAGENTA, YELLOW, BLACK, ASSUMED_BLACK, OTHER, UNKNOWN
}
