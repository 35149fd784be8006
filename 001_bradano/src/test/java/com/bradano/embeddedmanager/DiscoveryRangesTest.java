package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

class DiscoveryRangesTest {

  private static void clickRow(ManagerFrame f, int row) {
    f.rangeTable.setRowSelectionInterval(row, row);
    f.rangeTable.dispatchEvent(new MouseEvent(f.rangeTable, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
  }

  @Test
  void addApplyFlagsStatusDeleteAndReset() throws Exception {
    ManagerFrame f = AdminFixture.openFrame();
    int blank = f.rangeModel.getRowCount() - 1;
    AdminFixture.onEdt(() -> {
      Object[] values = {"Office", 192, 168, 5, 10, 200};
      for (int col = 0; col < values.length; col++) {
        f.rangeModel.setValueAt(values[col], blank, col);
      }
      f.onApply();
    });
    String id = AdminFixture.query("SELECT row_id FROM dschedule WHERE range_name='Office'");
    assertEquals("192 168 5 10 200 F", AdminFixture.query(
        "SELECT RTRIM(CHAR(octet0))||' '||RTRIM(CHAR(octet1))||' '||RTRIM(CHAR(octet2))||' '||RTRIM(CHAR(start_octet_3))||' '||RTRIM(CHAR(end_octet_3))||' '||schedule_type FROM dschedule WHERE row_id=" + id));

    AdminFixture.onEdt(() -> {
      clickRow(f, blank);
      assertEquals("Fast discovery " + id, f.statusLabel.getText());
      assertFalse(f.startButton.isEnabled());
      f.stopButton.doClick();
      assertEquals("Inactive discovery " + id, f.statusLabel.getText());
      assertTrue(f.startButton.isEnabled());
      f.onApply();
    });
    assertEquals("N", AdminFixture.query("SELECT schedule_type FROM dschedule WHERE row_id=" + id));

    AdminFixture.onEdt(() -> {
      clickRow(f, blank);
      f.modeComboBox.setSelectedItem("Repeating");
      f.startButton.doClick();
      assertEquals("Repeating discovery " + id, f.statusLabel.getText());
      f.onApply();
    });
    assertEquals("R", AdminFixture.query("SELECT schedule_type FROM dschedule WHERE row_id=" + id));

    AdminFixture.onEdt(() -> {
      f.rangeModel.setValueAt("Renamed", blank, 0);
      f.onReset();
      assertEquals("Office", f.rangeModel.getValueAt(blank, 0));
      clickRow(f, blank);
      f.onDelete();
    });
    assertNull(AdminFixture.query("SELECT row_id FROM dschedule WHERE row_id=" + id));
    assertEquals(blank + 1, f.rangeModel.getRowCount());
    AdminFixture.onEdt(f::onWindowClosing);
  }
}
