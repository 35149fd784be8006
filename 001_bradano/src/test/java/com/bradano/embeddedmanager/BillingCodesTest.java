package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BillingCodesTest {

  @Test
  void typedCodeIsDescribed() throws Exception {
    ManagerFrame f = AdminFixture.openFrame();
    SwingUtilities.invokeLater(f::onXAction);
    JDialog ask = AdminFixture.awaitDialog(JTextField.class);
    AdminFixture.onEdt(() -> {
      AdminFixture.find(ask, JTextField.class, null).setText("2025026");
      AdminFixture.find(ask, JButton.class, "OK").doClick();
    });
    JDialog answer = AdminFixture.awaitDialog(JOptionPane.class);
    JOptionPane pane = AdminFixture.find(answer, JOptionPane.class, null);
    assertEquals("2025026: Copy Black/minimal colour duplex A4", pane.getMessage());
    AdminFixture.onEdt(() -> {
      answer.dispose();
      f.onWindowClosing();
    });
  }
}
