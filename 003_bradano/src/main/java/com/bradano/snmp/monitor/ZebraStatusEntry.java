package com.bradano.snmp.monitor;

import java.util.EnumSet;
import java.util.Set;

/**
 * Each constant belongs to one group, and parse sets it from that group's hex digit in the
 * status string. It does not use the fields stored here.
 */
public enum ZebraStatusEntry {

  // MEDIA
  MEDIA_OUT(808, "Media Out", 5, 3, 0x00d),
  RIBBON_OUT(1103, "Ribbon Out", 5, 3, 0x017),
  HEAD_OPEN(3, "Head Open", 3, 3, 0x02b),
  CUTTER_FAULT(30, "Cutter Fault", 3, 5, 0x53),

  // HEAD
  PRINTHEAD_OVER_TEMPERATURE(1002, "Printhead Over Temperature", 3, 5, 0x67),
  MOTOR_OVER_TEMPERATURE(36, "Motor Over Temperature", 3, 5, 0xcb),
  BAD_PRINTHEAD_ELEMENT(30, "Bad Printhead Element", 3, 5, 0x193),
  PRINTHEAD_DETECTION_ERROR(1115, "Printhead Detection Error", 3, 5, 0x323),

  // FIRMWARE
  INVALID_FIRMWARE_CONFIG(30, "Invalid Firmware Config", 3, 5, 0x3eb),
  PRINTHEAD_THERMISTOR_OPEN(38, "Printhead Thermistor Open", 3, 2, 0x7d3),

  // PAPER
  PAPER_JAM_DURING_RETRACT(8, "Paper Jam During Retract", 3, 4, 0x2713),
  PRESENTER_NOT_RUNNING(30, "Presenter Not Running", 3, 5, 0x4e23),
  PAPER_FEED_ERROR(8, "Paper Feed Error", 3, 4, 0x9c43),
  CLEAR_PAPER_PATH_FAILED(8, "Clear Paper Path Failed", 3, 4, 0x13883),

  // PAUSE
  PAUSED(22, "Paused", 3, 3, 0x186a3),
  RETRACT_FUNCTION_TIMED_OUT(29, "Retract Function Timed Out", 3, 4, 0x30d43),
  BLACK_MARK_CALIBRATE_ERROR(809, "Black Mark Calibrate Error", 3, 4, 0x61a83),
  BLACK_MARK_NOT_FOUND(809, "Black Mark Not Found", 3, 4, 0xc3503);

  private int statusCode;
  private String description;
  private int severity;
  private int category;
  private int bitMask;

  private ZebraStatusEntry(final int statusCode, final String description, final int severity,
      final int category, final int bitMask) {
    this.statusCode = statusCode;
    this.description = description;
    this.severity = severity;
    this.category = category;
    this.bitMask = bitMask;
  }

  public final int getCode() {
    return statusCode;
  }

  public final String getDescription() {
    return description;
  }

  public final int getSeverity() {
    return severity;
  }

  public final int getTraining() {
    return category;
  }

  public final int getIndex() {
    return bitMask;
  }

  /**
   * The result is an EnumSet, so each error appears at most once and iteration follows declaration
   * order. A null status throws. The status needs at least 3 characters, and at least 21 when
   * character 2 is '1', or the substring throws. When character 2 is anything but '1', the result
   * is always empty.
   */
  public static Set<ZebraStatusEntry> parse(final String status) {
    final Set<ZebraStatusEntry> errors = EnumSet.noneOf(ZebraStatusEntry.class);
    // Status characters 13 to 20 become errorString index 0 to 7. Indexes 0 to 2 are never read.
    // Example: if errorString is "00000415", index 7 '5' gives MEDIA_OUT and HEAD_OPEN, and index
    // 6 '1' gives PRINTHEAD_OVER_TEMPERATURE. Index 5 '4' matches no firmware case and adds
    // nothing.
    final String errorString = status.charAt(2) == '1' ? status.substring(13, 21) : "00000000";
    // Each of the eight characters is a hex digit whose bits flag the errors
    // of one group, read from the last character backwards.
    EnumSet<ZebraStatusEntry> mediaErrors = EnumSet.noneOf(ZebraStatusEntry.class);
    // Digit weights are 1 MEDIA_OUT, 2 RIBBON_OUT, 4 HEAD_OPEN and 8 CUTTER_FAULT, and every sum 1
    // to F is listed. Only uppercase A to F match. '0', lowercase letters or any other character
    // add nothing to this group.
    switch (errorString.charAt(7)) {
      case '1':
        mediaErrors.add(MEDIA_OUT);
        break;
      case '2':
        mediaErrors.add(RIBBON_OUT);
        break;
      case '3':
        mediaErrors.add(MEDIA_OUT);
        mediaErrors.add(RIBBON_OUT);
        break;
      case '4':
        mediaErrors.add(HEAD_OPEN);
        break;
      case '5':
        mediaErrors.add(MEDIA_OUT);
        mediaErrors.add(HEAD_OPEN);
        break;
      case '6':
        mediaErrors.add(RIBBON_OUT);
        mediaErrors.add(HEAD_OPEN);
        break;
      case '7':
        mediaErrors.add(MEDIA_OUT);
        mediaErrors.add(RIBBON_OUT);
        mediaErrors.add(HEAD_OPEN);
        break;
      case '8':
        mediaErrors.add(CUTTER_FAULT);
        break;
      case '9':
        mediaErrors.add(MEDIA_OUT);
        mediaErrors.add(CUTTER_FAULT);
        break;
      case 'A':
        mediaErrors.add(RIBBON_OUT);
        mediaErrors.add(CUTTER_FAULT);
        break;
      case 'B':
        mediaErrors.add(MEDIA_OUT);
        mediaErrors.add(RIBBON_OUT);
        mediaErrors.add(CUTTER_FAULT);
        break;
      case 'C':
        mediaErrors.add(HEAD_OPEN);
        mediaErrors.add(CUTTER_FAULT);
        break;
      case 'D':
        mediaErrors.add(MEDIA_OUT);
        mediaErrors.add(HEAD_OPEN);
        mediaErrors.add(CUTTER_FAULT);
        break;
      case 'E':
        mediaErrors.add(RIBBON_OUT);
        mediaErrors.add(HEAD_OPEN);
        mediaErrors.add(CUTTER_FAULT);
        break;
      case 'F':
        mediaErrors.add(MEDIA_OUT);
        mediaErrors.add(RIBBON_OUT);
        mediaErrors.add(HEAD_OPEN);
        mediaErrors.add(CUTTER_FAULT);
        break;
    }
    errors.addAll(mediaErrors);
    EnumSet<ZebraStatusEntry> headErrors = EnumSet.noneOf(ZebraStatusEntry.class);
    // Same weighting: 1 PRINTHEAD_OVER_TEMPERATURE, 2 MOTOR_OVER_TEMPERATURE, 4
    // BAD_PRINTHEAD_ELEMENT, 8 PRINTHEAD_DETECTION_ERROR. Uppercase only.
    switch (errorString.charAt(6)) {
      case '1':
        headErrors.add(PRINTHEAD_OVER_TEMPERATURE);
        break;
      case '2':
        headErrors.add(MOTOR_OVER_TEMPERATURE);
        break;
      case '3':
        headErrors.add(PRINTHEAD_OVER_TEMPERATURE);
        headErrors.add(MOTOR_OVER_TEMPERATURE);
        break;
      case '4':
        headErrors.add(BAD_PRINTHEAD_ELEMENT);
        break;
      case '5':
        headErrors.add(PRINTHEAD_OVER_TEMPERATURE);
        headErrors.add(BAD_PRINTHEAD_ELEMENT);
        break;
      case '6':
        headErrors.add(MOTOR_OVER_TEMPERATURE);
        headErrors.add(BAD_PRINTHEAD_ELEMENT);
        break;
      case '7':
        headErrors.add(PRINTHEAD_OVER_TEMPERATURE);
        headErrors.add(MOTOR_OVER_TEMPERATURE);
        headErrors.add(BAD_PRINTHEAD_ELEMENT);
        break;
      case '8':
        headErrors.add(PRINTHEAD_DETECTION_ERROR);
        break;
      case '9':
        headErrors.add(PRINTHEAD_OVER_TEMPERATURE);
        headErrors.add(PRINTHEAD_DETECTION_ERROR);
        break;
      case 'A':
        headErrors.add(MOTOR_OVER_TEMPERATURE);
        headErrors.add(PRINTHEAD_DETECTION_ERROR);
        break;
      case 'B':
        headErrors.add(PRINTHEAD_OVER_TEMPERATURE);
        headErrors.add(MOTOR_OVER_TEMPERATURE);
        headErrors.add(PRINTHEAD_DETECTION_ERROR);
        break;
      case 'C':
        headErrors.add(BAD_PRINTHEAD_ELEMENT);
        headErrors.add(PRINTHEAD_DETECTION_ERROR);
        break;
      case 'D':
        headErrors.add(PRINTHEAD_OVER_TEMPERATURE);
        headErrors.add(BAD_PRINTHEAD_ELEMENT);
        headErrors.add(PRINTHEAD_DETECTION_ERROR);
        break;
      case 'E':
        headErrors.add(MOTOR_OVER_TEMPERATURE);
        headErrors.add(BAD_PRINTHEAD_ELEMENT);
        headErrors.add(PRINTHEAD_DETECTION_ERROR);
        break;
      case 'F':
        headErrors.add(PRINTHEAD_OVER_TEMPERATURE);
        headErrors.add(MOTOR_OVER_TEMPERATURE);
        headErrors.add(BAD_PRINTHEAD_ELEMENT);
        headErrors.add(PRINTHEAD_DETECTION_ERROR);
        break;
    }
    errors.addAll(headErrors);
    EnumSet<ZebraStatusEntry> firmwareErrors = EnumSet.noneOf(ZebraStatusEntry.class);
    // Only '1' to '3' match here, with weights 1 INVALID_FIRMWARE_CONFIG and 2
    // PRINTHEAD_THERMISTOR_OPEN. Any digit from '4' up adds nothing, even when its low bits are
    // set. For example, '5' does not add INVALID_FIRMWARE_CONFIG.
    switch (errorString.charAt(5)) {
      case '1':
        firmwareErrors.add(INVALID_FIRMWARE_CONFIG);
        break;
      case '2':
        firmwareErrors.add(PRINTHEAD_THERMISTOR_OPEN);
        break;
      case '3':
        firmwareErrors.add(INVALID_FIRMWARE_CONFIG);
        firmwareErrors.add(PRINTHEAD_THERMISTOR_OPEN);
        break;
    }
    errors.addAll(firmwareErrors);
    EnumSet<ZebraStatusEntry> paperErrors = EnumSet.noneOf(ZebraStatusEntry.class);
    // Weights are 1 PAPER_JAM_DURING_RETRACT, 2 PRESENTER_NOT_RUNNING, 4 PAPER_FEED_ERROR and 8
    // CLEAR_PAPER_PATH_FAILED. Uppercase only.
    switch (errorString.charAt(4)) {
      case '1':
        paperErrors.add(PAPER_JAM_DURING_RETRACT);
        break;
      case '2':
        paperErrors.add(PRESENTER_NOT_RUNNING);
        break;
      case '3':
        paperErrors.add(PAPER_JAM_DURING_RETRACT);
        paperErrors.add(PRESENTER_NOT_RUNNING);
        break;
      case '4':
        paperErrors.add(PAPER_FEED_ERROR);
        break;
      case '5':
        paperErrors.add(PAPER_JAM_DURING_RETRACT);
        paperErrors.add(PAPER_FEED_ERROR);
        break;
      case '6':
        paperErrors.add(PRESENTER_NOT_RUNNING);
        paperErrors.add(PAPER_FEED_ERROR);
        break;
      case '7':
        paperErrors.add(PAPER_JAM_DURING_RETRACT);
        paperErrors.add(PRESENTER_NOT_RUNNING);
        paperErrors.add(PAPER_FEED_ERROR);
        break;
      case '8':
        paperErrors.add(CLEAR_PAPER_PATH_FAILED);
        break;
      case '9':
        paperErrors.add(PAPER_JAM_DURING_RETRACT);
        paperErrors.add(CLEAR_PAPER_PATH_FAILED);
        break;
      case 'A':
        paperErrors.add(PRESENTER_NOT_RUNNING);
        paperErrors.add(CLEAR_PAPER_PATH_FAILED);
        break;
      case 'B':
        paperErrors.add(PAPER_JAM_DURING_RETRACT);
        paperErrors.add(PRESENTER_NOT_RUNNING);
        paperErrors.add(CLEAR_PAPER_PATH_FAILED);
        break;
      case 'C':
        paperErrors.add(PAPER_FEED_ERROR);
        paperErrors.add(CLEAR_PAPER_PATH_FAILED);
        break;
      case 'D':
        paperErrors.add(PAPER_JAM_DURING_RETRACT);
        paperErrors.add(PAPER_FEED_ERROR);
        paperErrors.add(CLEAR_PAPER_PATH_FAILED);
        break;
      case 'E':
        paperErrors.add(PRESENTER_NOT_RUNNING);
        paperErrors.add(PAPER_FEED_ERROR);
        paperErrors.add(CLEAR_PAPER_PATH_FAILED);
        break;
      case 'F':
        paperErrors.add(PAPER_JAM_DURING_RETRACT);
        paperErrors.add(PRESENTER_NOT_RUNNING);
        paperErrors.add(PAPER_FEED_ERROR);
        paperErrors.add(CLEAR_PAPER_PATH_FAILED);
        break;
    }
    errors.addAll(paperErrors);
    EnumSet<ZebraStatusEntry> pauseErrors = EnumSet.noneOf(ZebraStatusEntry.class);
    // Weights are 1 PAUSED, 2 RETRACT_FUNCTION_TIMED_OUT, 4 BLACK_MARK_CALIBRATE_ERROR and 8
    // BLACK_MARK_NOT_FOUND. Uppercase only.
    switch (errorString.charAt(3)) {
      case '1':
        pauseErrors.add(PAUSED);
        break;
      case '2':
        pauseErrors.add(RETRACT_FUNCTION_TIMED_OUT);
        break;
      case '3':
        pauseErrors.add(PAUSED);
        pauseErrors.add(RETRACT_FUNCTION_TIMED_OUT);
        break;
      case '4':
        pauseErrors.add(BLACK_MARK_CALIBRATE_ERROR);
        break;
      case '5':
        pauseErrors.add(PAUSED);
        pauseErrors.add(BLACK_MARK_CALIBRATE_ERROR);
        break;
      case '6':
        pauseErrors.add(RETRACT_FUNCTION_TIMED_OUT);
        pauseErrors.add(BLACK_MARK_CALIBRATE_ERROR);
        break;
      case '7':
        pauseErrors.add(PAUSED);
        pauseErrors.add(RETRACT_FUNCTION_TIMED_OUT);
        pauseErrors.add(BLACK_MARK_CALIBRATE_ERROR);
        break;
      case '8':
        pauseErrors.add(BLACK_MARK_NOT_FOUND);
        break;
      case '9':
        pauseErrors.add(PAUSED);
        pauseErrors.add(BLACK_MARK_NOT_FOUND);
        break;
      case 'A':
        pauseErrors.add(RETRACT_FUNCTION_TIMED_OUT);
        pauseErrors.add(BLACK_MARK_NOT_FOUND);
        break;
      case 'B':
        pauseErrors.add(PAUSED);
        pauseErrors.add(RETRACT_FUNCTION_TIMED_OUT);
        pauseErrors.add(BLACK_MARK_NOT_FOUND);
        break;
      case 'C':
        pauseErrors.add(BLACK_MARK_CALIBRATE_ERROR);
        pauseErrors.add(BLACK_MARK_NOT_FOUND);
        break;
      case 'D':
        pauseErrors.add(PAUSED);
        pauseErrors.add(BLACK_MARK_CALIBRATE_ERROR);
        pauseErrors.add(BLACK_MARK_NOT_FOUND);
        break;
      case 'E':
        pauseErrors.add(RETRACT_FUNCTION_TIMED_OUT);
        pauseErrors.add(BLACK_MARK_CALIBRATE_ERROR);
        pauseErrors.add(BLACK_MARK_NOT_FOUND);
        break;
      case 'F':
        pauseErrors.add(PAUSED);
        pauseErrors.add(RETRACT_FUNCTION_TIMED_OUT);
        pauseErrors.add(BLACK_MARK_CALIBRATE_ERROR);
        pauseErrors.add(BLACK_MARK_NOT_FOUND);
        break;
    }
    errors.addAll(pauseErrors);
    return errors;
  }
}
