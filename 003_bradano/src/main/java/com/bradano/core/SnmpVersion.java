package com.bradano.core;

/*
 * The SNMP versions.
 */
public enum SnmpVersion {
    /**
     * One constant covers both version 1 and version 2.
     */
    V1V2,
    V3
}
