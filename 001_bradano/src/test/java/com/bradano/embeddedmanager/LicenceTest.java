package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.bradano.standin.LicenceServerStandIn;

class LicenceTest {

  @Test
  void tamperedLicenceFileIsRefusedWithTheReason() throws Exception {
    File file = File.createTempFile("licence", ".lic");
    Files.writeString(file.toPath(), "HOSTNAME=0000112233ab\nACCOUNT NAME=acme\nDEVICES SUPPORTED=50\nEXPIRY DATE=2030-01-31\n"
        + "LICENCE KEY=0123\nEXPIRY KEY=4567\nMASTER KEY=" + "a1b2c3d4".repeat(8) + "\nMONITOR=BD\nXMPP PASS=x\n"
        + "IMSERVER=im.example\nALTIMSERVER=im2.example\nPORTAL=portal.example\n");
    ManagerFrame f = AdminFixture.openFrame();
    SwingUtilities.invokeLater(f::onZAction);
    JDialog choose = AdminFixture.awaitDialog(JFileChooser.class);
    AdminFixture.onEdt(() -> {
      JFileChooser chooser = AdminFixture.find(choose, JFileChooser.class, null);
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
    JDialog refusal = AdminFixture.awaitDialog(JOptionPane.class);
    assertEquals("Licence refused: Invalid licence file - file may have been tampered with",
        AdminFixture.find(refusal, JOptionPane.class, null).getMessage());
    AdminFixture.onEdt(() -> {
      refusal.dispose();
      f.onWindowClosing();
    });
    assertNull(AdminFixture.query("SELECT owner FROM security"));
  }

  /** The stand-in on loopback is reached as the system HTTP proxy for web_access's licence-server.example. */
  @Test
  void connectionTestReportsEachAttempt() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    LicenceServerStandIn standIn = LicenceServerStandIn.start(port);
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(port));
    try {
      ManagerFrame f = AdminFixture.openFrame();
      SwingUtilities.invokeLater(f::onCAction);
      JDialog result = AdminFixture.awaitDialog(JOptionPane.class);
      String message = (String) AdminFixture.find(result, JOptionPane.class, null).getMessage();
      // the stand-in answers plain http only, so the https attempt is reported as failed first
      assertTrue(message.startsWith("Server returned unexpected response code: -1"), message);
      assertTrue(message.contains("Successfully contacted licence server http://licence-server.example:80."), message);
      AdminFixture.onEdt(() -> {
        result.dispose();
        f.onWindowClosing();
      });
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      standIn.stop();
    }
  }
}
