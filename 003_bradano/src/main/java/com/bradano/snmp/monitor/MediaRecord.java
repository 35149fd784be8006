package com.bradano.snmp.monitor;

/** One input (positive rowId) or output (negative rowId) row of a device's media tables. */
public class MediaRecord {

    public int internalId;
    public int rowId;
    public int capacityUnit;
    public int maxValue;
    public int currentValue;
    public int status;
    public int mediaWeight;
    public String media;
    public String model;
    public String description;
    public String mediaType;

    public MediaRecord() {
    }
}
