package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.Test;

class MainTest {

  @Test
  void windowOpensOnTheInstalledDatabase() throws Exception {
    Main.main(new String[] {"-d:" + AdminFixture.installDir()});
    ManagerFrame frame = AdminFixture.await(ManagerFrame.class);
    AdminFixture.onEdt(() -> {});
    assertEquals("localadmin", frame.userTableModel.getValueAt(0, 0));
    assertTrue(frame.ruleModel.getRowCount() > 0, "alert_severity rows shown");
    AdminFixture.onEdt(frame::onWindowClosing);
    assertFalse(frame.isDisplayable());
  }

  @Test
  void opensThroughTheServiceNetworkServerWhenOneRuns() throws Exception {
    AdminFixture.installDir();
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    NetworkServerControl server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
    server.start(new PrintWriter(new StringWriter()));
    int defaultPort = DatabaseConfig.dbPort;
    DatabaseConfig.dbPort = port;
    try {
      for (int i = 0; i < 50; i++) {
        try {
          server.ping();
          break;
        } catch (Exception notYet) {
          Thread.sleep(100);
        }
      }
      ManagerFrame frame = AdminFixture.openFrame();
      assertTrue(frame.connection.getMetaData().getURL().startsWith("jdbc:derby://localhost:" + port + "/"), frame.connection.getMetaData().getURL());
      assertEquals("localadmin", frame.userTableModel.getValueAt(0, 0));
      AdminFixture.onEdt(frame::onWindowClosing);
    } finally {
      DatabaseConfig.dbPort = defaultPort;
      server.shutdown();
    }
  }

  @Test
  void missingDatabaseIsReportedAndNotCreated() throws Exception {
    AdminFixture.installDir();
    String installed = DatabaseConfig.dbName;
    DatabaseConfig.dbName = Files.createTempDirectory("noinstall") + File.separator + "db";
    try {
      SwingUtilities.invokeLater(new LaunchRunnable());
      JDialog error = AdminFixture.awaitDialog(JOptionPane.class);
      assertTrue(((String) AdminFixture.find(error, JOptionPane.class, null).getMessage()).startsWith("Cannot open database " + DatabaseConfig.dbName));
      AdminFixture.onEdt(error::dispose);
      assertFalse(new File(DatabaseConfig.dbName).exists());
    } finally {
      DatabaseConfig.dbName = installed;
    }
  }
}
