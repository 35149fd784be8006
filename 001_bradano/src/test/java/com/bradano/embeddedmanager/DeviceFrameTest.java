package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class DeviceFrameTest {

  @Test
  void devicesAreListedAndEditsWrittenToBothTables() throws Exception {
    AdminFixture.installDir();
    AdminFixture.update("INSERT INTO device_list(internal_id,zone,type,hostname,ip_address,mac_address,mfr_serial,manufacturer) "
        + "VALUES(501,'Floor 2','WorkCentre','mfp1','10.1.1.5','0011223344AA','SER501','Xerox')");
    AdminFixture.update("INSERT INTO monitor_list(internal_id,hostname,ipaddress,mac_address,mfr_serial,contactable) "
        + "VALUES(501,'mfp1','10.1.1.5','0011223344AA','SER501','Y')");
    AdminFixture.update("INSERT INTO device_list(internal_id,hostname,monitored) VALUES(502,'gone','X')");
    AdminFixture.update("DELETE FROM device_list WHERE internal_id NOT IN (501,502)");
    ManagerFrame f = AdminFixture.openFrame();

    AdminFixture.onEdt(f::onDAction);
    DeviceFrame editor = AdminFixture.await(DeviceFrame.class);
    JTable table = AdminFixture.find(editor, JTable.class, null);
    AdminFixture.onEdt(() -> {
      assertEquals(1, table.getRowCount(), "the X (not monitored) device is left out");
      assertEquals("Y", table.getValueAt(0, 9));
      table.setValueAt("10.1.1.99", 0, 8);
      table.setValueAt("BAD", 0, 6); // not 12 characters: not written
      editor.dispose();
    });
    assertEquals("10.1.1.99 10.1.1.99", AdminFixture.query(
        "SELECT d.ip_address||' '||m.ipaddress FROM device_list d JOIN monitor_list m ON d.internal_id=m.internal_id WHERE d.internal_id=501"));
    assertEquals("0011223344AA", AdminFixture.query("SELECT mac_address FROM device_list WHERE internal_id=501"));

    AdminFixture.onEdt(f::onVAction);
    DeviceFrame viewer = AdminFixture.await(DeviceFrame.class);
    AdminFixture.onEdt(() -> {
      JTable view = AdminFixture.find(viewer, JTable.class, null);
      view.setValueAt("Floor 9", 0, 0);
      assertEquals("Floor 2", view.getValueAt(0, 0));
      viewer.dispose();
      f.onWindowClosing();
    });
  }
}
