/*
 * Wraps the given rows and column names in a DefaultTableModel whose cells are read-only, looked
 * up in a three-entry per-column flag array.
 */
package com.bradano.embeddedmanager;

import javax.swing.table.DefaultTableModel;

final class EditableColumnsTableModel extends DefaultTableModel {

  private boolean [] editableColumns = {
      false, false, false
  };

  EditableColumnsTableModel(final ManagerFrame o, final Object[][] rowData, final Object[] columnNames) {
    super(rowData, columnNames);
  }

  // editability per column, all read-only
  public final boolean isCellEditable(final int row, final int col) {
      return editableColumns[col];
  }

}
