package com.bradano.e.scheduler;

/**
 * Helper class for determining running Operating System.
 * 
 */
public final class OperatingSystem {

  /**
   * Read once when the class loads and lower-cased, so the contains checks below do not depend on
   * case.
   */
  private static final String osName = System.getProperty("os.name").toLowerCase();

  /**
   * Check to see if OS is <b>Windows</b>.
   * 
   * @return boolean true if Windows
   */
  public static boolean isWindows() {
    return osName.contains("win");
  }

  /**
   * Check to see if OS is <b>Mac</b>.
   * 
   * @return boolean true if Mac
   */
  public static boolean isMac() {
    return osName.contains("mac");
  }

  /**
   * @return the property value of the <b>Java</b> System property
   *         <i>os.name</i>.
   */
  public static String getOsName() {
    return osName;
  }
}
