package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RulesAndZonesTest {

  @Test
  void rulesAndZonesShowTheStoredRows() throws Exception {
    AdminFixture.installDir();
    AdminFixture.update("INSERT INTO disc_items(zone,hostname,enabled) VALUES('Basement','mfp9.example','N')");
    ManagerFrame f = AdminFixture.openFrame();
    assertEquals(AdminFixture.query("SELECT COUNT(*) FROM alert_severity"), String.valueOf(f.ruleModel.getRowCount()));
    // alert_severity(3,3,1,'U') is the first critical rule
    int row = 0;
    while (!"Critical".equals(f.ruleModel.getValueAt(row, 0))) {
      row++;
    }
    assertEquals("Untrained Record U", f.ruleModel.getValueAt(row + 1, 1) + " " + f.ruleModel.getValueAt(row + 1, 2) + " " + f.ruleModel.getValueAt(row + 1, 3));
    int last = f.zoneModel.getRowCount() - 1;
    assertEquals("Basement mfp9.example No", f.zoneModel.getValueAt(last, 0) + " " + f.zoneModel.getValueAt(last, 1) + " " + f.zoneModel.getValueAt(last, 2));

    // edits in the tables are written back and shown by a new window
    int rule = row + 1;
    AdminFixture.onEdt(() -> {
      f.ruleModel.setValueAt("N", rule, 3);
      f.zoneModel.setValueAt("Yes", last, 2);
      f.onWindowClosing();
    });
    assertEquals("N", AdminFixture.query("SELECT override FROM alert_severity WHERE severity=3 AND training=3"));
    assertEquals("U", AdminFixture.query("SELECT override FROM alert_severity WHERE severity=4 AND training=3"));
    ManagerFrame g = AdminFixture.openFrame();
    assertEquals("N", g.ruleModel.getValueAt(rule, 3));
    assertEquals("Yes", g.zoneModel.getValueAt(last, 2));
    AdminFixture.onEdt(g::onWindowClosing);
  }
}
