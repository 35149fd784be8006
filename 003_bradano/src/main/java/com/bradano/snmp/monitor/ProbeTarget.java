package com.bradano.snmp.monitor;

/**
 * Holds the address, timeout and retry count for contacting a device.
 */
final class ProbeTarget {
    String host;
    int timeoutMs, retries;

    /**
     * timeOut and numRetries are stored as given, with no range check.
     */
    public ProbeTarget(String host, String hostName, int timeOut, int numRetries) {
        this.host = host;
        this.timeoutMs = timeOut;
        this.retries = numRetries;
    }
}
