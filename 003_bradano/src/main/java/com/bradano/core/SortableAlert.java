/*
 * Orders alerts by ascending sequence; any object that is not a SortableAlert always compares as
 * greater.
 */
package com.bradano.core;

public final class SortableAlert
        extends Alert
        implements Comparable {

    @Override
    public final int compareTo(Object obj) {
        if (obj instanceof SortableAlert) {
            int diff = this.sequence - ((SortableAlert) obj).sequence;
            return diff;
        }
        return -1;
    }
}
