package com.bradano;

import java.io.Serializable;
import java.util.Date;

/**
 * A Serializable, Comparable scheduled item. All instances compare as equal.
 */
public final class TimestampedRecord extends ScheduledItem implements Serializable, Comparable {
    // the device details DeviceInfo keeps here
    public String hostName, model, manufacturer;

    public TimestampedRecord() {
        new Date();
    }
        
    @Override
    public final int compareTo(Object o) {
        // Every pair compares equal, so a stable sort keeps insertion order.
        return 0;    
    }
}
