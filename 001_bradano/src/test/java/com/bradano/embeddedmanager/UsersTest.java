package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

class UsersTest {

  private static void clickRow(ManagerFrame f, String account) {
    for (int row = 0; row < f.userTableModel.getRowCount(); row++) {
      if (account.equals(f.userTableModel.getValueAt(row, 0))) {
        f.userTable.setRowSelectionInterval(row, row);
        f.userTable.dispatchEvent(new MouseEvent(f.userTable, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        return;
      }
    }
    throw new AssertionError(account + " not listed");
  }

  @Test
  void addEditSaveDeleteAndReload() throws Exception {
    ManagerFrame f = AdminFixture.openFrame();
    AdminFixture.onEdt(() -> {
      f.accountField.setText("bob@im.example");
      f.emailField.setText("bob@mail.example");
      f.addUser();
    });
    assertEquals("bob@im.example", AdminFixture.query("SELECT tc_xmpp FROM tc_data WHERE tc_id='bob'"));
    assertEquals("runonly", AdminFixture.query("SELECT tc_access FROM tc_data WHERE tc_id='bob'"));

    // edit: new email, admin, and both destinations
    AdminFixture.onEdt(() -> {
      clickRow(f, "bob@im.example");
      f.editUser();
      f.emailField.setText("robert@mail.example");
      f.adminCheckBox.setSelected(true);
      f.consDestCheckBox.setSelected(true);
      f.alertDestCheckBox.setSelected(true);
      f.saveSettings();
    });
    assertEquals("admin", AdminFixture.query("SELECT tc_access FROM tc_data WHERE tc_id='bob'"));
    assertEquals("robert@mail.example", AdminFixture.query("SELECT tc_email FROM tc_data WHERE tc_id='bob'"));
    assertEquals("bob@im.example", AdminFixture.query("SELECT field_value FROM webinf WHERE field_name='im_consdest'"));
    assertEquals("bob@im.example", AdminFixture.query("SELECT field_value FROM webinf WHERE field_name='im_alertdest'"));

    // selecting the user again shows the stored boxes; the shown admin "Yes" is saved as admin
    AdminFixture.onEdt(() -> {
      f.clearForm();
      clickRow(f, "bob@im.example");
      assertEquals(true, f.adminCheckBox.isSelected());
      assertEquals(true, f.consDestCheckBox.isSelected());
      f.alertDestCheckBox.setSelected(false);
      f.saveSettings();
    });
    assertEquals("admin", AdminFixture.query("SELECT tc_access FROM tc_data WHERE tc_id='bob'"));
    assertEquals("", AdminFixture.query("SELECT field_value FROM webinf WHERE field_name='im_alertdest'"));

    AdminFixture.update("UPDATE tc_data SET tc_email='x@mail.example' WHERE tc_id='localadmin'");
    AdminFixture.onEdt(f::reloadUsers);
    assertEquals("x@mail.example", f.userTableModel.getValueAt(1, 1));

    AdminFixture.onEdt(() -> {
      clickRow(f, "bob@im.example");
      f.deleteUser();
    });
    assertNull(AdminFixture.query("SELECT tc_id FROM tc_data WHERE tc_id='bob'"));
    assertEquals(1, f.userTableModel.getRowCount());
    AdminFixture.onEdt(f::onWindowClosing);
  }

  @Test
  void saveKeepsToTheEditedUserAndClearChangesNoRow() throws Exception {
    AdminFixture.update("INSERT INTO tc_data(tc_id,tc_xmpp,tc_access) VALUES('carol','carol@im.example','admin'),('dave','dave@im.example','runonly')");
    ManagerFrame f = AdminFixture.openFrame();
    try {
      // edit carol with the consumables destination, then click dave's row before saving
      AdminFixture.onEdt(() -> {
        clickRow(f, "carol@im.example");
        f.editUser();
        f.consDestCheckBox.setSelected(true);
        clickRow(f, "dave@im.example");
        f.saveSettings();
      });
      assertEquals("admin", AdminFixture.query("SELECT tc_access FROM tc_data WHERE tc_id='carol'"));
      assertEquals("runonly", AdminFixture.query("SELECT tc_access FROM tc_data WHERE tc_id='dave'"));
      assertEquals("carol@im.example", AdminFixture.query("SELECT field_value FROM webinf WHERE field_name='im_consdest'"));

      // Clear unticks Admin without touching carol's row, and Save then has no user to store
      AdminFixture.onEdt(() -> {
        clickRow(f, "carol@im.example");
        f.clearForm();
        assertEquals("Yes", f.userTableModel.getValueAt(0, 2));
        f.saveSettings();
      });
      assertEquals("admin", AdminFixture.query("SELECT tc_access FROM tc_data WHERE tc_id='carol'"));
    } finally {
      AdminFixture.update("DELETE FROM tc_data WHERE tc_id IN ('carol','dave')");
      AdminFixture.onEdt(f::onWindowClosing);
    }
  }

  @Test
  void removingARowPastTheEndChangesNothing() {
    UserTableModel model = new UserTableModel();
    model.addUser(new UserEntry());
    model.removeUser(1);
    assertEquals(1, model.getRowCount());
  }
}
