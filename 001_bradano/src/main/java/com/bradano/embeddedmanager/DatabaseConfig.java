package com.bradano.embeddedmanager;

import java.io.Serializable;

final class DatabaseConfig
    implements Serializable {
  static String dbHost = Main.dbHost; // default server URI
  static String dbName = Main.basePath + Main.fileSeparator + "db";
  static String dbPassword = ""; // the associated schema password
  static int dbPort = Main.dbPort;
  static String dbUser = getSchemaName(); // the default user login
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
