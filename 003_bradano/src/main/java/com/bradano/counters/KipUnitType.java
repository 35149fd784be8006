package com.bradano.counters;

/** Unit of a KIP meter reading; 0 (unset) means the units text was not recognised. */
public final class KipUnitType {

    public static final int SQUARE_METRES = 1;
    public static final int SQUARE_FEET = 2;
    public static final int LINEAR_METRES = 3;
    public static final int LINEAR_FEET = 4;

    private KipUnitType() {
    }
}
