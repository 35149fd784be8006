package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ImportDialogTest {

  @Test
  void eachLineIsReportedInsertedInUseOrRejected() throws Exception {
    ManagerFrame f = AdminFixture.openFrame();
    SwingUtilities.invokeLater(f::onImport);
    ImportDialog dialog = AdminFixture.await(ImportDialog.class);
    JTextArea input = AdminFixture.find(dialog, JTextArea.class, null);
    String[] report = new String[1];
    AdminFixture.onEdt(() -> {
      input.setText("Floor 1,printer1.example\nFloor 1,printer1.example\nFloor 1,bad host\nFloor*1,printer2.example\n");
      AdminFixture.find(dialog, JButton.class, "Import").doClick();
      report[0] = input.getText();
      AdminFixture.find(dialog, JButton.class, "Close").doClick();
    });
    assertEquals("Floor 1,printer1.example inserted\nFloor 1,printer1.example in use.\nFloor 1,bad host rejected\nFloor*1,printer2.example zone rejected\n", report[0]);
    assertEquals("1", AdminFixture.query("SELECT COUNT(*) FROM disc_items WHERE zone='Floor 1' AND hostname='printer1.example'"));
    AdminFixture.onEdt(() -> {});
    assertEquals("printer1.example", f.zoneModel.getValueAt(f.zoneModel.getRowCount() - 1, 1));
    AdminFixture.onEdt(f::onWindowClosing);
  }
}
