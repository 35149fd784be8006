package com.bradano.embeddedmanager;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Starts the admin window on the database in the install folder given as -d:&lt;folder&gt; (default: the working folder).
 */
public final class Main {
  static String basePath = System.getProperty("user.dir");
  static String fileSeparator = File.separator;
  static String dbHost = "localhost";
  static int dbPort = 1527;

  public static void main(String[] args) {
    for (String arg : args) {
      if (arg.startsWith("-d:") && arg.length() > 3) {
        basePath = arg.substring(3);
      }
    }
    SwingUtilities.invokeLater(new LaunchRunnable());
  }
}
