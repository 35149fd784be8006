package com.bradano.snmp.monitor;

// Pairs a device ID with its label.
//
final class DeviceLabel {

    int internalId;
    String label;

    @Override
    public final String toString() {
        // Joins ID and label with a comma, for example 12,Office.
        return (internalId + "," + label);
    }
}
