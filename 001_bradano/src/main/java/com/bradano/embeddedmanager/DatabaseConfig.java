package com.bradano.embeddedmanager;

import java.io.Serializable;

final class DatabaseConfig
    implements Serializable {
  static String dbHost; // default server URI
  /**
   * The assignment inside the initializer gives dbHost the base path before dbName is built from
   * it.
   */
  static String dbName = (dbHost = Main.basePath) + Main.fileSeparator + "db";
  static String dbPassword = ""; // the associated schema password
  static int dbPort = Main.dbPort;
  static String dbUser = Main.dbHost; // the default user login
  static String dbSchema;
  static int dbVersion = 1;

  static String getSchemaName() {
    return "EMBEDDED";
  }

  static String getDefaultPassword() {
    // static default password
    return "CHANGE_ME_PASSWORD";
  }

}
