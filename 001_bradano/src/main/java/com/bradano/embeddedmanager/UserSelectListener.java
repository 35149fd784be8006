/*
 * On a click in the owner's user table, loads the selected user's stored settings into the owner's
 * adminCheckBox, consDestCheckBox and alertDestCheckBox. A tc_data lookup by the account's name
 * part decides the admin box. Two webinf lookups then compare the configured destinations with the
 * full account. The listener reads shared fields of the owning frame directly: editing, userTable,
 * userTableModel and statement.
 */
package com.bradano.embeddedmanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

final class UserSelectListener
    extends MouseAdapter {

  private ManagerFrame owner;

  UserSelectListener(final ManagerFrame parent) {
    owner = parent;
  }

  public final void mouseClicked(final MouseEvent event) {
    int id = event.getID();
    // Clicks are ignored while owner.editing is set, so an edit in progress keeps its form values.
    if(id == MouseEvent.MOUSE_CLICKED && owner.editing == null) {
      int row = owner.userTable.getSelectedRow();
      if(row >= 0) {
        UserEntry entry = owner.userTableModel.getUser(row);
        if(entry!=null) {
          if(entry.admin==null) entry.admin = "N"; // default if not set
          String username = null;
          if(entry.account!=null) {
            // indexOf must be above 0, so an account of the form name@domain gives name, while one
            // starting with '@' is used whole.
            if(entry.account.indexOf('@')>0) {
              username = entry.account.substring(0, entry.account.indexOf('@'));  // get the part before the @
            } else {
              username = entry.account; // not email
            }
          }
          try {
            // populate the edit and email panels from the actual settings
            PreparedStatement accessQuery = owner.statement.getConnection()
                .prepareStatement("SELECT tc_access FROM tc_data WHERE tc_id LIKE ?");
            // LIKE with no wildcard in the pattern matches exactly, unless the name itself holds %
            // or _.
            accessQuery.setString(1, username);
            ResultSet rs = accessQuery.executeQuery();
            // If no tc_data row matches, the admin box keeps whatever state it had.
            if (rs.next()) {
              // Any access value starting with 'ad', in any case, ticks the box; every other
              // value, null included, clears it.
              if (rs.getString(1)!=null && rs.getString(1).toLowerCase().startsWith("ad")) {
                owner.adminCheckBox.setSelected(true); // admin
              }
              else {
                owner.adminCheckBox.setSelected(false); // runonly
              }
            }
            accessQuery.close();
            // Running a new query on owner.statement closes its previous result set, so each
            // webinf value is read before the next query.
            rs = owner.statement.executeQuery("SELECT LCASE(field_value) FROM webinf WHERE field_name LIKE 'im_consdest'");
            // The stored value is lowercased in SQL and compared ignoring case, so the box is
            // ticked only when this account is the configured destination.
            if (rs.next() && rs.getString(1) != null && rs.getString(1).equalsIgnoreCase(entry.account)) {
              owner.consDestCheckBox.setSelected(true);
            }
            else {
              owner.consDestCheckBox.setSelected(false);
            }
            rs = owner.statement.executeQuery("SELECT LCASE(field_value) FROM webinf WHERE field_name LIKE 'im_alertdest'");
            if (rs.next() && rs.getString(1) != null && rs.getString(1).equalsIgnoreCase(entry.account)) {
              owner.alertDestCheckBox.setSelected(true);
            }
            else {
              owner.alertDestCheckBox.setSelected(false);
            }
          }
          catch (Exception e) {
            // On any failure the trace is printed, and boxes not yet reached keep their previous
            // state.
            e.printStackTrace();
          }
        }
      }
    }
  }

}
