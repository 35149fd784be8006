/*
 * Holds DeviceEntry rows in a Vector and exposes ten fixed columns to a JTable. getValueAt and
 * setValueAt map column indexes to entry fields. setValueAt fires a cell-updated event, which
 * DeviceFrame turns into a database write, while addRow and clearRows fire insert and delete
 * events. The editable flag only gates setValueAt.
 */
package com.bradano.embeddedmanager;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * TableModel holding the device rows.
 */
public final class DeviceTableModel extends AbstractTableModel {

  private static int counter = 0;

  /**
   * rowCount is the count reported to the table and elementCount is the number of entries in the
   * vector; addRow and clearRows change both together.
   */
  private int rowCount = 0;
  private int elementCount = 0;

  private Vector rows = null;

  /**
   * The order must match the case numbers in getValueAt and setValueAt; getColumnCount uses this
   * array's length.
   */
  private static final String[] columnNames =
   {
    "Zone"
   ,"ID"
   ,"Model"
   ,"Manufacturer"
   ,"Asset"
   ,"Serial"
   ,"MAC"
   ,"Host"
   ,"IP"
   ,"Resp"
  };

  private boolean _editable=true;

  /**
   * Constructor
   */
  public DeviceTableModel(boolean editable) {
    _editable=editable;
    rows = new Vector(4,2);
  }

  /**
   * An out-of-range row makes elementAt throw; the exception is caught and the cell shows null.
   */
  final public Object getValueAt(int rowIndex, int columnIndex) {
    try {
      DeviceEntry row = (DeviceEntry) rows.elementAt(rowIndex);

      switch (columnIndex) {
        case 0: { return row.zone; }
        case 1: { return row.id; }
        case 2: { return row.model; }
        case 3: { return row.manufacturer; }
        case 4: { return row.asset; }
        case 5: { return row.serial; }
        case 6: { return row.mac; }
        case 7: { return row.host; }
        case 8: { return row.ip; }
        case 9: { return row.response; }
        default: { return null; }
      }
    } catch(Exception ex) { 
      return null; 
    }
  }
  
  private static int toInt(Object o) {
    try {
      return (Integer) o;
    } catch(Exception ex) { 
      return 0;
    }
  }

  final public void setValueAt(Object value, int rowIndex, int columnIndex) {
    // A non-editable model drops the value without firing an event, so nothing is written back.
    if(!_editable) { return; }
    
    // A null value throws on toString; the exception is caught below, and the row stays unchanged
    // with no event.
    try {
      DeviceEntry row = (DeviceEntry) rows.elementAt(rowIndex);

      switch (columnIndex) {
        case 0: { row.zone = value.toString().trim(); break; }
        // isCellEditable blocks this column in the table, so only direct calls reach this case; a
        // non-Integer value becomes 0.
        case 1: { row.id = toInt(value); break; }
        case 2: { row.model = value.toString().trim(); break; }
        case 3: { row.manufacturer = value.toString().trim(); break; }
        case 4: { row.asset = value.toString().trim(); break; }
        case 5: { row.serial = value.toString().trim(); break; }
        case 6: { row.mac = value.toString().trim(); break; }
        case 7: { row.host = value.toString().trim(); break; }
        case 8: { row.ip = value.toString().trim(); break; }
        case 9: { row.response = value.toString().trim(); break; }
        default: { return; }
      }

      fireTableCellUpdated(rowIndex, columnIndex);
    } catch(Exception ex) {
    }
  }

  final public boolean isCellEditable(int rowIndex, int columnIndex) {
    // ID and Resp are read-only. The other columns report editable even when the model is not, and
    // setValueAt then drops those edits.
    if (columnIndex == 1 || columnIndex == 9) {
      return false;
    }
    return true;
  }

  final public Class getColumnClass(int columnIndex) {
    if (columnIndex == 1) {
      // Declaring Integer makes the row sorter order IDs numerically and not as text.
      return Integer.class;
    }

    return String.class;
  }

  final public String getColumnName(int columnIndex) {
    try {
      return DeviceTableModel.columnNames[columnIndex];
    } catch (Exception ex) {}

    // Indexes outside the ten names fall back to "Col n".
    return "Col " + columnIndex;
  }

  final public DeviceEntry getRow(int rowIndex) {
    try {
      return (DeviceEntry) rows.elementAt(rowIndex);
    } catch (Exception ex) { }

    return null;
  }

  final public int getColumnCount() { 
    return DeviceTableModel.columnNames.length; 
  }

  final public int getRowCount() { 
    return (rowCount >= 0) ? rowCount : 0; 
  }

  /**
   * The new row's index is the vector size before the append, for example 5 when five rows already
   * exist.
   */
  final public void addRow(DeviceEntry row) {
    boolean insert = false;
    if (rowCount <= elementCount) {
      rowCount++;
      insert = true;
    }

    int rowIndex = elementCount;

    rows.addElement(row);
    elementCount++;

    if (insert) {
      fireTableRowsInserted(rowIndex, rowIndex);
    } else {
      fireTableRowsUpdated(rowIndex, rowIndex);
    }
  }

  /**
   * Fires one deletion event covering the old rows 0 to n-1; when there were no rows, nothing is
   * fired.
   */
  final public void clearRows() {
    int oldRowCount = rowCount;
    rowCount = 0;

    rows.removeAllElements();
    elementCount = 0;

    if (oldRowCount > 0) {
      fireTableRowsDeleted(0, oldRowCount - 1);
    }
  }
} //end DeviceTableModel
