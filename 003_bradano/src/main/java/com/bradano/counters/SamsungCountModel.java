/*
 * Holds one row of a counter table as plain public fields and turns it into a count value and a
 * numeric count type. getAdjustedCount halves the count for one unit/plexity pair, and
 * getCounterCode builds the type by adding fixed amounts chosen by jobType, plexity, colority and
 * mediaSize. The fields are expected to be set before either method is called.
 */
package com.bradano.counters;

import java.util.HashMap;

public final class SamsungCountModel {

    public int index = 0, jobType = 0, mediaSize = 0, countUnit = 0, plexity = 0, colority = 0, count = 0;

    /**
     * Integer division: countUnit 7 with plexity 2 turns 101 into 50; any other combination
     * returns count unchanged.
     */
    public final int getAdjustedCount() {
        return (countUnit == 7 && plexity == 2 ? (count / 2) : count);
    }

    /**
     * Indexed by mediaSize through countCodeMap (keys 0–32), so mediaSize 3 adds 2; a mediaSize
     * outside that range adds 300.
     */
    private static final int[] countCodes = {200, 200, 300, 2, 3, 26, 1, 45, 100, 81, 80,
        90, 91, 71, 14, 15, 25, 17, 24, 6, 27, 46, 22, 23, 101, 125, 126, 72, 28, 29, 30, 31, 32};
    private static final HashMap countCodeMap = new HashMap();

    static {
        for (int i = 0; i < countCodes.length; i++) {
            countCodeMap.put(i, countCodes[i]);
        }
    }

    /**
     * For example, jobType 2, plexity 2, colority 2 and mediaSize 3 give
     * 2000000+10000+10000+20000+5000+2 = 2045002. An unlisted jobType returns 0.
     */
    public final int getCounterCode() {
        int base = 0;
        if (jobType == 1 || jobType == 2 || jobType == 3) {
            if (jobType == 2) {
                base = 2000000;
            } else if (jobType == 3) {
                base = 3000000;
            }
            base += 10000;
            if (plexity == 2) {
                base += 10000;
            }
            if (colority != 3) {
                base += 20000;
                if (colority == 2) {
                    base += 5000;
                }
            }
            if (countCodeMap.containsKey(mediaSize)) {
                base += (int) countCodeMap.get(mediaSize);
            } else if (mediaSize == 1) {
                base += 200;
            } else {
                base += 300;
            }
        } else if (jobType == 5) {
            // Job type 5 uses only plexity and mediaSize 1 versus other; e.g. colority 3, plexity
            // 2 and mediaSize 1 give 90000+20000+200 = 110200.
            if (colority == 3) {
                base = 90000;
                if (plexity == 2) {
                    base += 20000;
                }
                if (mediaSize == 1) {
                    base += 200;
                } else {
                    base += 300;
                }
            } else {
                base = 100000;
                if (plexity == 2) {
                    base += 30000;
                }
                if (mediaSize == 1) {
                    base += 200;
                } else {
                    base += 300;
                }
            }
        } else if (jobType == 4) {
            base = 140;
        } else if (jobType == 6) {
            // Same additions as job types 1–3, from a base of 1010000.
            base = 1010000;
            if (plexity == 2) {
                base += 10000;
            }
            if (colority != 3) {
                base += 20000;
                if (colority == 2) {
                    base += 5000;
                }
            }
            if (countCodeMap.containsKey(mediaSize)) {
                base += (int) countCodeMap.get(mediaSize);
            } else if (mediaSize == 1) {
                base += 200;
            } else {
                base += 300;
            }
        } else if (jobType == 11) {
            base = 142;
        }
        return base;
    }

    @Override
    public final String toString() {
        return "SamsungCountModel{" + "index=" + index + ", jobType=" + jobType + ", mediaSize=" + mediaSize + ", countUnit=" + countUnit + ", plexity=" + plexity + ", colority=" + colority + ", count=" + count + '}';
    }
}
