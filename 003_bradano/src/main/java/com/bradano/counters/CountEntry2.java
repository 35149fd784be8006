/*
 * Mutable pair of a count's label and integer value, printed as label=value, used for rows
 * gathered during a multi-column table walk.
 */
package com.bradano.counters;

final class CountEntry2 {

    String label;
    int value;

    public CountEntry2(final String label, final int value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public final String toString() {
        return this.label + "=" + this.value;
    }
}
