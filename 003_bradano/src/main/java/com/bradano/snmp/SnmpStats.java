package com.bradano.snmp;

/** Counts of SNMP requests and their outcomes, kept by SnmpSession. */
public final class SnmpStats {

    public static int requestCount = 0;
    public static int failureCount = 0;
    public static int pduErrorCount = 0;
    public static int wrongSourceCount = 0;
    public static int successCount = 0;
    public static int emptyResponseCount = 0;
    public static int ioErrorCount = 0;

    private SnmpStats() {
    }
}
