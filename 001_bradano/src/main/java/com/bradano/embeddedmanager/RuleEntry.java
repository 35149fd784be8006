/*
 * Holds one rule's four display strings and converts between labels and numeric codes.
 * parseSeverity and parseTraining turn label text into numbers, which severityLabel and
 * trainingLabel map back to the same labels, while handlingLabel names the codes 0 to 2.
 */
package com.bradano.embeddedmanager;

public final class RuleEntry {

//rule entry
  String severity = null;
  String training = null;
  String handling = null;
  String override = "Y";

  /**
   * Strings shorter than six characters give 0. Otherwise a leading 'C' gives 3, and failing that
   * the sixth character decides: 'Warn unary' has 'u' there and gives 4, 'Warn binary' has 'b' and
   * gives 5, and anything else gives 0.
   */
  static int parseSeverity(final String s) {
    if (s == null || s.length() < 6) {
      return 0;
    }
    int level = 0;
    char test = s.charAt(0);
    if (test == 'C') {
      level = 3;
    }
    else if ((test = s.charAt(5)) == 'u') {
      level = 4;
    }
    else if (test == 'b') {
      level = 5;
    }
    return level;
  }

  static int parseTraining(final String s) {
    if (s == null || s.length() <= 0) {
      return 0;
    }
    // Only the first character counts, so 'Trained' and a bare 'T' both give 4.
    char type = s.charAt(0);
    switch (type) {
      case 'T':
        return 4; // trained
      case 'U':
        return 3; // untrained
      case 'E':
        return 5; // engineer
      case 'M':
        return 6; // management
      case 'N':
        return 7; // no intervention
      default:
        return 0;
    }
  }

  static String severityLabel(final int severity) {
    switch (severity) {
      case 3:
        return "Critical";
      case 4:
        return "Warn unary";
      case 5:
        return "Warn binary";
      default:
        return "Other";
    }
  }

  static String trainingLabel(final int training) {
    switch (training) {
      case 3:
        return "Untrained";
      case 4:
        return "Trained";
      case 5:
        return "Engineer";
      case 6:
        return "Management";
      case 7:
        return "No intervention";
      default:
        return "Other";
    }
  }

  /**
   * Any value outside 0 to 2, including a negative one, falls to 'Delay'.
   */
  static String handlingLabel(final int handling) {
    switch (handling) {
      case 0:
        return "Ignore";
      case 1:
        return "Record";
      case 2:
        return "Send";
      default:
        return "Delay";
    }
  }
}
