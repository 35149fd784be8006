/*
 * Builds a table that turns each LicenceStatus constant's ordinal into a case number from 1 to 7,
 * for use by a switch over that enum.
 */
package com.bradano.core;

// Switch map from LicenceStatus ordinals to case numbers
final class EnumOrdinalMap
{
    // The licence states the switch was compiled against
    private enum LicenceStatus { VALID, EXPIRED, INVALID, SUSPENDED, REVOKED, TRIAL, NONE }

    /**
     * Sized from the enum so that every ordinal has a slot; a slot left at its default 0 matches
     * no case number.
     */
    static final int[] ordinalMap = new int[LicenceStatus.values().length];

    static
    {
        // Each assignment sits in its own try, so a constant that no longer exists raises
        // NoSuchFieldError, leaves its slot at 0, and does not stop the remaining entries.
        try
        {
            EnumOrdinalMap.ordinalMap[LicenceStatus.VALID.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
            ;
        }

        try
        {
            EnumOrdinalMap.ordinalMap[LicenceStatus.EXPIRED.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
            ;
        }

        try
        {
            EnumOrdinalMap.ordinalMap[LicenceStatus.INVALID.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
            ;
        }

        try
        {
            EnumOrdinalMap.ordinalMap[LicenceStatus.SUSPENDED.ordinal()] = 4;
        }
        catch (NoSuchFieldError e)
        {
            ;
        }

        try
        {
            EnumOrdinalMap.ordinalMap[LicenceStatus.REVOKED.ordinal()] = 5;
        }
        catch (NoSuchFieldError e)
        {
            ;
        }

        try
        {
            EnumOrdinalMap.ordinalMap[LicenceStatus.TRIAL.ordinal()] = 6;
        }
        catch (NoSuchFieldError e)
        {
            ;
        }

        try
        {
            EnumOrdinalMap.ordinalMap[LicenceStatus.NONE.ordinal()] = 7;
        }
        catch (NoSuchFieldError e)
        {
            ;
        }
    }
}
