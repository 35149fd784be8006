package com.bradano.embeddedmanager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import com.bradano.command.DatabaseUpgrader;

/**
 * Shared by the admin GUI tests: one install folder per JVM whose database holds the installer's
 * base tables (as 002's DatabaseManager.createTables writes them) and the service's tables (003's
 * DatabaseUpgrader), plus helpers that drive windows and answer modal dialogs.
 */
final class AdminFixture {
  private static File installDir;

  static synchronized File installDir() throws Exception {
    if (installDir == null) {
      File dir = Files.createTempDirectory("admin001").toFile();
      Main.basePath = dir.getPath();
      try (Connection c = DriverManager.getConnection("jdbc:derby:" + dir + File.separator + "db;create=true", "EMBEDDED", "x");
           Statement s = c.createStatement()) {
        s.executeUpdate("CREATE TABLE logins(licence varchar(31))");
        s.executeUpdate("INSERT INTO logins(licence) VALUES('7.20.0.0')");
        s.executeUpdate("CREATE TABLE webinf (record_id int NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT w2_pk PRIMARY KEY,"
            + "field_name varchar(100) NOT NULL DEFAULT 'fn',field_value varchar(100) NOT NULL DEFAULT 'fv')");
        s.executeUpdate("CREATE TABLE tc_data (tc_xmpp varchar(100) NOT NULL DEFAULT '',tc_email varchar(100) NOT NULL DEFAULT '',"
            + "tc_access varchar(50) NOT NULL DEFAULT 'viewer',tc_ip varchar(100) NOT NULL DEFAULT 'localhost',"
            + "tc_password varchar(31) DEFAULT '?',tc_id varchar(100) NOT NULL CONSTRAINT tc_pk PRIMARY KEY)");
        s.executeUpdate("INSERT INTO tc_data(tc_access,tc_password,tc_id) VALUES ('admin','insecure','localadmin')");
        s.executeUpdate("CREATE TABLE accodes(thiscode BIGINT NOT NULL DEFAULT 0)");
        s.executeUpdate("CREATE TABLE security (owner VARCHAR(128) NOT NULL DEFAULT '?',licence_key VARCHAR(128) NOT NULL DEFAULT '?',"
            + "expiry_key VARCHAR(128) NOT NULL DEFAULT '?',expiry_date VARCHAR(128) NOT NULL DEFAULT '?',monitor VARCHAR(4) NOT NULL DEFAULT 'BD',device_count int NOT NULL DEFAULT 25)");
        s.executeUpdate("CREATE TABLE web_access (url VARCHAR(128) NOT NULL DEFAULT 'examplevendor')");
        s.executeUpdate("INSERT INTO web_access(url)VALUES('licence-server.example')");
        s.executeUpdate("CREATE TABLE mon_log (row_id int NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT molog_pk PRIMARY KEY,"
            + "mod_name VARCHAR(32) NOT NULL DEFAULT '?',comment VARCHAR(4096),updated TIMESTAMP)");
        new DatabaseUpgrader().checkAndUpgrade(s);
      }
      installDir = dir;
    }
    return installDir;
  }

  static Connection db() throws Exception {
    return DriverManager.getConnection("jdbc:derby:" + installDir() + File.separator + "db", "EMBEDDED", "x");
  }

  /** First column of the first row, or null. */
  static String query(String sql) throws Exception {
    try (Connection c = db(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  static void update(String sql) throws Exception {
    try (Connection c = db(); Statement s = c.createStatement()) {
      s.executeUpdate(sql);
    }
  }

  static ManagerFrame openFrame() throws Exception {
    installDir();
    ManagerFrame[] frame = new ManagerFrame[1];
    SwingUtilities.invokeAndWait(() -> frame[0] = new ManagerFrame());
    return frame[0];
  }

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /** Waits for a showing window of the given type, such as a modal dialog opened by invokeLater. */
  static <T extends Window> T await(Class<T> type) throws Exception {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing()) {
          return type.cast(w);
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no " + type.getSimpleName() + " shown");
  }

  /** Waits for a showing modal dialog holding a component of the given type, such as a JOptionPane. */
  static JDialog awaitDialog(Class<? extends Component> content) throws Exception {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && find((JDialog) w, content, null) != null) {
          return (JDialog) w;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog with a " + content.getSimpleName() + " shown");
  }

  /** The first component of the type (and, for buttons, with the text) inside c. */
  static <T extends Component> T find(Container c, Class<T> type, String text) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child) && (text == null || (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())))) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
