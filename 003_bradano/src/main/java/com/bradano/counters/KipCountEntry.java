/*
 * Holds one counter row read over SNMP: code, label, value, units text and type. When the units
 * are set, the free text is turned into a unit kind, and the conversion methods use that kind to
 * return metres, feet, square metres or square feet. A value passes through unchanged when no
 * conversion applies, so setUnits must run before any conversion.
 */
package com.bradano.counters;

import java.util.Locale;

/**
 * Container for an entry in the KIP SNMP counter structure, which contains a
 * structured collection of text and count fields for a generic count code and
 * label
 */
final class KipCountEntry {

  private int countCode;
  private String countLabel;
  private String countType;
  private int countValue;
  private String units;
  /**
   * Zero when the units text is null or not recognised; otherwise one of the KipUnitType constants
   * chosen by setUnits.
   */
  private int unitType;

  KipCountEntry(KipCounterCollector collector) {
  }

  public final int getCountCode() {
    return countCode;
  }

  public final void setCountCode(int countCode) {
    this.countCode = countCode;
  }

  public final void setCountLabel(String countLabel) {
    this.countLabel = countLabel;
  }

  public final String getCountType() {
    return countType;
  }

  public final void setCountType(String countType) {
    this.countType = countType;
  }

  public final int getCountValue() {
    return countValue;
  }

  public final void setCountValue(int countValue) {
    this.countValue = countValue;
  }

  public final String getUnits() {
    return units;
  }

  public final void setUnits(String units) {
    this.units = units;
    unitType = 0;
    if (this.units != null) {
      // non-null value - could contain spaces so only test partial strings for
      // the units type
      String unTest = this.units.toLowerCase(Locale.ROOT);
      // Matching is by lowercase substring, with square checked before linear and metric before
      // imperial. For example, "Square Meters" becomes SQUARE_METRES, while text with a square
      // fragment but neither a metric nor an imperial one stays 0.
      boolean isSquare = unTest.contains("square") || unTest.contains("carr");
      boolean isLin = unTest.contains("linear") || unTest.contains("linaire");
      boolean isMetric = unTest.contains("meter") || unTest.contains("mtre");
      boolean isImperial = unTest.contains("feet") || unTest.contains("pied");
      if (isSquare) {
        if (isMetric) {
          unitType = KipUnitType.SQUARE_METRES;
        } else if (isImperial) {
          unitType = KipUnitType.SQUARE_FEET;
        }
      } else if (isLin) {
        if (isMetric) {
          unitType = KipUnitType.LINEAR_METRES;
        } else if (isImperial) {
          unitType = KipUnitType.LINEAR_FEET;
        }
      }
    }
  }

  public final boolean isAreaUnit() {
    return (unitType == KipUnitType.SQUARE_FEET || unitType == KipUnitType.SQUARE_METRES);
  }

  public final boolean isLinearUnit() {
    return (unitType == KipUnitType.LINEAR_FEET || unitType == KipUnitType.LINEAR_METRES);
  }

  public final int metresValue() {
    // Only a feet value is converted; metres, area and unknown units return the raw count. For
    // example, 100 feet gives 30.48, which rounds to 30.
    if (unitType == KipUnitType.LINEAR_FEET) {
      // get metres value from feet
      double conv = 0.3048 * countValue;
      return (int) Math.round(conv);
    }
    return countValue;
  }

  public final int feetValue() {
    // For example, 100 metres gives 328.08, which rounds to 328; any other unit passes through.
    if (unitType == KipUnitType.LINEAR_METRES) {
      // get feet value from metres
      double conv = 3.280839895 * countValue;
      return (int) Math.round(conv);
    }
    return countValue;
  }

  public final int squareMetresValue() {
    if (unitType == KipUnitType.SQUARE_FEET) {
      // For example, 100 square feet gives 9.29, which rounds to 9; 10 square metres in
      // squareFeetValue likewise gives 107.64, which rounds to 108.
      double conv = 0.092903 * countValue;
      return (int) Math.round(conv);
    }
    return countValue;
  }

  public final int squareFeetValue() {
    if (unitType == KipUnitType.SQUARE_METRES) {
      double conv = 10.76391042 * countValue;
      return (int) Math.round(conv);
    }
    return countValue;
  }

  public final int inchesValue() {
    // Unlike the other conversions, this one has no pass-through. Square metres use the first
    // factor, e.g. 10 gives 158, and every other unit type, unknown included, uses the second,
    // e.g. 10 gives 15.
    if (unitType == KipUnitType.SQUARE_METRES) {
      double conv = 15.805278963173699 * countValue;
      return (int) Math.round(conv);
    } else {
      double conv = 1.4683578315157262 * countValue;
      return (int) Math.round(conv);
    }
  }

  public final String getLabelWithUnits() {
    // Produces "label - units"; a null label makes the StringBuilder constructor throw
    // NullPointerException, while null units append the text null.
    StringBuilder lb = new StringBuilder(countLabel);
    lb.append(" - ");
    lb.append(units);
    return lb.toString();
  }

  @Override
  public final String toString() {
    return "KIPCountEntry{" + "countCode=" + countCode + ", countLabel=" + countLabel + ", countValue=" + countValue
        + ", units=" + units + ", countType=" + countType + ", unitType=" + unitType + '}';
  }

}
