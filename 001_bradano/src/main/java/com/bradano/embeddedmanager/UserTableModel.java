package com.bradano.embeddedmanager;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public final class UserTableModel
    extends AbstractTableModel {
  private int columnCount = 3;
  private static int instanceCount = 0;
  private int rowCount = 0;
  private int nextIndex = 0;

  private Vector rows = null;

  public UserTableModel() {
    super();
    rows = new Vector(4, 2); // 4 users at start
  }

  private static final String[] columnNames = {
      "User A/C", "User email", "Admin"
  };

  /**
   * Admin shows "No" for null or text starting with "N", otherwise "Yes"; so "" and "no" both show
   * "Yes".
   */
  public final Object getValueAt(final int row, final int col) {
    Object retval = null;
    try {
      UserEntry entry = (UserEntry) rows.elementAt(row);
      switch(col) {
        case 0:
          retval = entry.account;
          break;
        case 1:
          retval = entry.email;
          break;
        case 2: // shown as 'Yes' or 'No'
          try {
              if(entry.admin==null) {
                retval = "No";
              } else if(entry.admin.startsWith("N")){
                retval = "No";
              } else {
                retval = "Yes";
              }
          } catch(Exception e) {
            retval = "NO";
          }
          break;
        default:
          break;
      }
    }
    catch(Exception e) {
      // do nothing, let return null
    }
    return retval;
  }

  /**
   * Values are trimmed. Admin becomes "Yes" for any value starting with "Y" in either case, such as
   * the shown "Yes", otherwise "No". A null value or bad row changes nothing.
   */
  public final void setValueAt(final Object o, final int row, final int col) {
    try {
      UserEntry entry = (UserEntry) rows.elementAt(row);
      switch(col) {
        case 0:
          entry.account = o.toString().trim();
          break;
        case 1:
          entry.email = o.toString().trim();
          break;
        case 2: // map 'yes', 'no' and set vars
          entry.admin = o.toString().trim().toUpperCase().startsWith("Y")?"Yes":"No";
          break;
        default:
          return;
      }
      this.fireTableCellUpdated(row, col);
    }
    catch(Exception e) {
      return; // do nothing but eat error
    }
  }

  /**
   * Account and email are editable; the admin column is read-only in the table.
   */
  public final boolean isCellEditable(final int row, final int col) {
    if(col == 2) {
      return false;
    }
    return true;
  }

  public final Class getColumnClass(final int col) {
    String types = "";
    // Columns 3 and above report no class.
    if(col <3) {
    return types.getClass();
    } else {
      return null;
    }
  }

  public final String getColumnName(final int col) {
    try {
      return columnNames[col];
    }
    catch(Exception e) {
      return "Col " + col;
    }
  }

  // get user row for external lookup
  public final UserEntry getUser(final int row) {
    try {
      return (UserEntry) rows.elementAt(row);
    }
    catch(Exception e) {
      return null;
    }
  }

  public final int getColumnCount() {
    return columnCount;
  }

  public final int getRowCount() {
    if(rowCount >= 0) {
      return rowCount;
    } else {
      return 0;
    }
  }

  // add the known users to the table
  public final void addUser(final UserEntry u) {
    // The row always goes to the end; its index is nextIndex before the increment, so the first
    // add fires for row 0.
    boolean doInsert = false;
    if(rowCount <= nextIndex) {
      rowCount++;
      doInsert = true; // new row not just an update
    }
    int currentIndex = nextIndex;
    rows.addElement(u);
    nextIndex++;
    if(doInsert) {
      this.fireTableRowsInserted(currentIndex, currentIndex);
    } else {
      this.fireTableRowsUpdated(currentIndex, currentIndex);
    }
  }

  // reset
  public final void clearUsers() {
    int currentRowCount = rowCount; // number before removal
    // rowCount is zeroed before removal so a repaint in between reads no rows. The delete event
    // covers the old range.
    rowCount = 0;  // set to 0 already so don't try null members
    rows.removeAllElements();
    nextIndex = 0; // so can start depositing rows
    if(currentRowCount > 0) {
      this.fireTableRowsDeleted(0, currentRowCount - 1);
    }
  }

  /**
   * Both counters drop together so later adds still append at the end.
   */
  public final void removeUser(final int row) {
    if (row >= 0 && row < rowCount) {
      rows.remove(row);
      rowCount--;
      nextIndex--;
      this.fireTableRowsDeleted(row, row);
      this.fireTableRowsUpdated(row, row);
    }
  }

}
