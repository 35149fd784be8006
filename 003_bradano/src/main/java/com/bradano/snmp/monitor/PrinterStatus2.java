/*
 * Holds one device's status in plain mutable fields with no checks or conversion. Each of the
 * fourteen fields is written by its setter and read back through two getters: the one named like
 * the setter and one in the alias group at the end. Int fields start at -1, except pageCount and
 * copyCount, which start at 0. String fields start at null. Nothing here synchronises access.
 */
package com.bradano.snmp.monitor;

public final class PrinterStatus2 {

  /**
   * Defaults to 0, unlike most int fields, so a zero read back cannot show whether the setter ran.
   */
  private int pageCount;
  private int copyCount;
  /**
   * The -1 default marks a value never set; a caller storing -1 makes it look unset again.
   */
  private int mediaLength = -1;
  private int ribbonLength = -1;
  /**
   * Null until set; both getSerialNumber and getSerial then return null.
   */
  private String serialNumber;
  private String modelName;
  private String firmwareVersion;
  private String statusText;
  private int errorCode = -1;
  private int warningCode = -1;
  private int retryCount = -1;
  private int timeoutSeconds = -1;
  private int presenterState = -1;
  private int presenterCount = -1;

  public final int getPageCount() {
    return pageCount;
  }

  public final void setPageCount(final int pageCount) {
    this.pageCount = pageCount;
  }

  public final int getCopyCount() {
    return copyCount;
  }

  public final void setCopyCount(final int copyCount) {
    this.copyCount = copyCount;
  }

  public final int getMediaLength() {
    return mediaLength;
  }

  public final void setMediaLength(final int mediaLength) {
    this.mediaLength = mediaLength;
  }

  public final int getRibbonLength() {
    return ribbonLength;
  }

  public final void setRibbonLength(final int ribbonLength) {
    this.ribbonLength = ribbonLength;
  }

  public final String getSerialNumber() {
    return serialNumber;
  }

  public final void setSerialNumber(final String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public final String getModelName() {
    return modelName;
  }

  public final void setModelName(final String modelName) {
    this.modelName = modelName;
  }

  public final int getWarningCode() {
    return warningCode;
  }

  public final void setWarningCode(final int warningCode) {
    this.warningCode = warningCode;
  }

  public final int getRetryCount() {
    return retryCount;
  }

  public final void setRetryCount(final int retryCount) {
    this.retryCount = retryCount;
  }

  public final int getTimeoutSeconds() {
    return timeoutSeconds;
  }

  public final void setTimeoutSeconds(final int timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
  }

  public final int getPresenterState() {
    return presenterState;
  }

  public final void setPresenterState(final int presenterState) {
    this.presenterState = presenterState;
  }

  public final int getPresenterCount() {
    return presenterCount;
  }

  public final void setPresenterCount(final int presenterCount) {
    this.presenterCount = presenterCount;
  }

  public final int getErrorCode() {
    return errorCode;
  }

  public final void setErrorCode(final int errorCode) {
    this.errorCode = errorCode;
  }

  public final String getFirmwareVersion() {
    return firmwareVersion;
  }

  public final void setFirmwareVersion(final String firmwareVersion) {
    this.firmwareVersion = firmwareVersion;
  }

  public final String getStatusText() {
    return statusText;
  }

  public final void setStatusText(final String statusText) {
    this.statusText = statusText;
  }

  /*
   * The values as ZebraMediaMonitor sends them: the setters above carry them under other names
   * (pageCount is the device id, copyCount the table row, firmwareVersion the table format and
   * statusText the media type, both set per table; errorCode is the device's model value).
   */

  public final int getInternalId() {
    // Reads the same field as getPageCount, so setPageCount(7) makes both return 7.
    return pageCount;
  }

  public final int getRowId() {
    return copyCount;
  }

  public final String getFormat() {
    return firmwareVersion;
  }

  /**
   * Returns ribbonLength, so it stays -1 until setRibbonLength runs.
   */
  public final int getLoaded() {
    return ribbonLength;
  }

  /**
   * Reads warningCode, so setWarningCode(3) makes getCounter return 3.
   */
  public final int getCounter() {
    return warningCode;
  }

  public final String getPart() {
    return modelName;
  }

  public final String getSerial() {
    return serialNumber;
  }

  public final String getType() {
    return statusText;
  }

  /**
   * Reads errorCode; with no setErrorCode call it returns the -1 default.
   */
  public final int getDpi() {
    return errorCode;
  }

  /**
   * Length and width come from two unrelated setters: setMediaLength feeds this getter and
   * setTimeoutSeconds feeds getWidth.
   */
  public final int getLength() {
    return mediaLength;
  }

  public final int getWidth() {
    return timeoutSeconds;
  }

  /**
   * The three label counts read retryCount, presenterState and presenterCount. For example,
   * setPresenterCount(120) makes getLabelsRemain return 120.
   */
  public final int getTotalLabelCount() {
    return retryCount;
  }

  public final int getLabelsInitial() {
    return presenterState;
  }

  public final int getLabelsRemain() {
    return presenterCount;
  }
}
