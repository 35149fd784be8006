/*
 * Holds one range of job numbers with its printed-side and job totals, prints it as one
 * newline-ended line, and orders ranges by their starting job number.
 */
package com.bradano.counters;

/**
 * Simple storage of sequential job numbers and counts
 */
final class JobRange implements Comparable {

  private int jobFrom = 0;
  private int jobTo = 0;
  private int sidesPrinted = 0;
  private int jobCount = 0;

  JobRange(int from, int to, int sides, int count) {
    jobFrom = from;
    jobTo = to;
    sidesPrinted = sides;
    jobCount = count;
  }

  @Override
  public final String toString() {
    return "For jobs from " + jobFrom + " to " + jobTo + ": sides printed = " + sidesPrinted + ", jobs = " + jobCount
        + "\n";
  }

  /**
   * The end job is ignored, so ranges with the same start compare equal; any object that is not a
   * JobRange gives -2.
   */
  @Override
  public final int compareTo(Object o) {
    if (o instanceof JobRange) {
      int compTo = ((JobRange) o).jobFrom;
      if (jobFrom == compTo) {
        return 0;
      } else if (jobFrom < compTo) {
        return -1;
      }
      return 1;

    }
    return -2;
  }

}
