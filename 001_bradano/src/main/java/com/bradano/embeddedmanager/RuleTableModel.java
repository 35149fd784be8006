/*
 * Backs a four-column table with a Vector of RuleEntry objects, showing severity, training,
 * handling and override as strings. Rows arrive only through addRow and leave through clearRows.
 * Both methods keep rowCount and nextIndex in step and fire the matching table events so attached
 * views repaint. Only the override column is editable, and setValueAt cuts it to its first
 * character before notifying listeners.
 */
package com.bradano.embeddedmanager;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public final class RuleTableModel
    extends AbstractTableModel {
  private int columnCount = 4;
  private static int instanceCount = 0;
  private int rowCount = 0;
  private int nextIndex = 0;

  /**
   * Holds RuleEntry objects in display order; it starts with room for 4 and grows by 2.
   */
  private Vector rows = null;

  public RuleTableModel() {
    super();
    rows = new Vector(4, 2);
  }

  private static final String[] columnNames = {
      "Severity", "Training", "Handling", "Override"
  };

  public final Object getValueAt(final int row, final int col) {
    Object retval = null;
    try {
      // A bad row index or an element that is not a RuleEntry is swallowed by the catch, and the
      // cell shows as null.
      RuleEntry entry = (RuleEntry) rows.elementAt(row);
      switch (col) {
        case 0: // Severity
          retval = entry.severity;
          break;
        case 1: // Training
          retval = entry.training;
          break;
        case 2: // Handling
          retval = entry.handling;
          break;
        case 3: // Override
          retval = entry.override;
          break;
        default:
          break;
      }
    }
    catch (Exception e) {
    }
    return retval;
  }

  public final void setValueAt(final Object o, final int row, final int col) {
    try {
      // A null value throws on toString and is swallowed before fireTableCellUpdated, so the cell
      // keeps its old value and no event is sent.
      RuleEntry entry = (RuleEntry) rows.elementAt(row);
      switch (col) {
        case 0: // Severity
          entry.severity = o.toString();
          break;
        case 1: // Training
          entry.training = o.toString();
          break;
        case 2: // Handling
          entry.handling = o.toString();
          break;
        case 3: // Override
          entry.override = o.toString();
          // Example: 'Yes' is stored as 'Y', while an empty string stays empty.
          if(entry.override.length()>1) entry.override = entry.override.substring(0,1); // truncate to 1 char
          break;
        default:
          return;
      }
      this.fireTableCellUpdated(row, col);
    }
    catch (Exception e) {
      return; // do nothing but eat error
    }
  }

  public final boolean isCellEditable(final int row, final int col) {
    if (col == 3) {
      return true; // only override editable
    }
    else {
      return false;
    }
  }

  /**
   * Every column reports String, so the table renders and edits all cells as text.
   */
  public final Class getColumnClass(final int col) {
    String types = "";
    return types.getClass();
  }

  /**
   * Indexes past the four names get a generated heading such as 'Col 5'.
   */
  public final String getColumnName(final int col) {
    try {
      return columnNames[col];
    }
    catch (Exception e) {
      return "Col " + col;
    }
  }

  public final RuleEntry getRow(final int row) {
    try {
      return (RuleEntry) rows.elementAt(row);
    }
    catch (Exception e) {
      return null;
    }
  }

  public final int getColumnCount() {
    return columnCount;
  }

  public final int getRowCount() {
    if (rowCount >= 0) {
      return rowCount;
    }
    else {
      return 0;
    }
  }

  // add the known rows to the table
  public final void addRow(final RuleEntry r) {
    boolean doInsert = false;
    // With only addRow and clearRows changing them, rowCount and nextIndex stay equal, so each
    // call takes the insert branch and fires a one-row insert at the new index.
    if (rowCount <= nextIndex) {
      rowCount++;
      doInsert = true; // new row not just an update
    }
    int currentIndex = nextIndex;
    rows.addElement(r);
    nextIndex++;
    if (doInsert) {
      this.fireTableRowsInserted(currentIndex, currentIndex);
    }
    else {
      this.fireTableRowsUpdated(currentIndex, currentIndex);
    }
  }

  // reset
  public final void clearRows() {
    int currentRowCount = rowCount; // number before removal
    rowCount = 0; // set to 0 already so don't try null members
    rows.removeAllElements();
    nextIndex = 0; // so can start depositing rows
    // The delete event covers rows 0 to the old count minus one; if the model was already empty,
    // no event is fired.
    if (currentRowCount > 0) {
      this.fireTableRowsDeleted(0, currentRowCount - 1);
    }
  }

}
