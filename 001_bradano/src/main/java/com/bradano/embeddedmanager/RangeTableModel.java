/*
 * Holds RangeEntry rows in a Vector and shows each row as a name, four separate IP octets, an end
 * value and an enabled state. getValueAt turns the one-character enabled flag into a word, and
 * setValueAt turns edited text back into a flag, so the two must stay in step. Every cell is
 * editable, and each edit that succeeds fires a cell-updated event; addRange and clearRanges fire
 * insert and delete events.
 */
package com.bradano.embeddedmanager;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * TableModel holding the IP range rows.
 */
public final class RangeTableModel extends AbstractTableModel {

  /**
   * Must equal the length of columnNames, because getColumnName and getValueAt use the same seven
   * indexes.
   */
  private int columnCount = 7;

  private static int counter = 0;
	
  private int rowCount = 0;
  private int elementCount = 0;

  private Vector rows = null;

  private static final String[] columnNames =
   {
    "Name"
   ,"IP(0)"
   ,"IP(1)"
   ,"IP(2)"
   ,"IP(3)"
   ,"End IP"
   ,"Enabled"
   };

  /**
   * Constructor
   */
  public RangeTableModel() {
    this.rows = new Vector(4,2);
  }

  final public Object getValueAt(int rowIndex, int columnIndex) {
    try {
      RangeEntry ipRange = (RangeEntry) rows.elementAt(rowIndex);
      
      Object value = null;
      
      switch (columnIndex) {
        case 0: { return ipRange.name; }
        // Each octet is its own Integer column, so an address a.b.c.d spans columns 1 to 4.
        case 1: { return new Integer(ipRange.ipOctets[0]); }
        case 2: { return new Integer(ipRange.ipOctets[1]); }
        case 3: { return new Integer(ipRange.ipOctets[2]); }
        case 4: { return new Integer(ipRange.ipOctets[3]); }
        case 5: { return ipRange.endIp; }
        case 6: 
        { 
          // 'F' shows as Fast, 'R' and 'Y' both show as Yes, and any other flag shows as No.
          switch (ipRange.enabledFlag) {
            case 'F':
              value = "Fast";
              break;
            case 'R':
            case 'Y':
              value = "Yes";
              break;
            default:
              value = "No";
              break;
          }
          return value; 
        }
        default: { return null; }
      }
    } catch(Exception ex) { 
      return null; 
    }
  } //end getValueAt

  private static int toInt(Object o) {
    try {
      return (Integer) o;
    } catch(Exception ex) { 
      return 0;
    }
  }

  final public void setValueAt(Object value, int rowIndex, int columnIndex) {
    try {
      RangeEntry ipRange = (RangeEntry) rows.elementAt(rowIndex);

      switch (columnIndex) {
        case 0: { ipRange.name = value.toString().trim(); break; }
        // Non-Integer values become 0 through toInt; the Integer column class makes the table's
        // editor supply Integer values.
        case 1: { ipRange.ipOctets[0] = toInt(value); break; }
        case 2: { ipRange.ipOctets[1] = toInt(value); break; }
        case 3: { ipRange.ipOctets[2] = toInt(value); break; }
        case 4: { ipRange.ipOctets[3] = toInt(value); break; }
        case 5: { ipRange.endIp = toInt(value); break; }
        case 6:
        {
          // Only the first letter counts: "fast" stores 'F', "yes" stores 'Y', and "maybe" or
          // empty text stores 'N'. A row with flag 'R' shows Yes, so typing Yes into it stores
          // 'Y'.
          String enabledFlag = value.toString().toUpperCase().trim();
          if (enabledFlag.matches("[NRYF].*")) {
            ipRange.enabledFlag = enabledFlag.charAt(0);
          } else {
            ipRange.enabledFlag = 'N';
          }
          break;
        }
        default: { return; }
      }

      fireTableCellUpdated(rowIndex, columnIndex);
    } catch(Exception ex) {
    }
  }

  final public boolean isCellEditable(int rowIndex, int columnIndex) {
    return true;
  }

  final public Class getColumnClass(int columnIndex) {
	  String s = "";
	  Integer i = 0;
    // Name and Enabled are text, columns 1 to 5 are integers, and any other index gets null.
    if (columnIndex == 0 || columnIndex == 6) {
      return s.getClass();
    } else if (columnIndex < 6) {
      return i.getClass();
    }
    
    return null;
  } //end getColumnClass

  final public String getColumnName(int columnIndex) {
    try {
      return (String) RangeTableModel.columnNames[columnIndex];
    } catch (Exception ex) {}

    return "Col " + columnIndex;
  }

  final public RangeEntry getRange(int rowIndex) {
    try {
      return (RangeEntry) rows.elementAt(rowIndex);
    } catch (Exception ex) { }

    return null;
  }

  final public int getColumnCount() { return columnCount; }
  final public int getRowCount() { return (rowCount >= 0) ? rowCount : 0; }

  final public void addRange(RangeEntry row) {
    boolean insert = false;
    if (rowCount <= elementCount) {
      ++rowCount;
      insert = true;
    }

    int rowIndex = elementCount;

    rows.addElement(row);
    ++elementCount;

    if (insert) {
      fireTableRowsInserted(rowIndex, rowIndex);
    } else {
      fireTableRowsUpdated(rowIndex, rowIndex);
    }
  }

  final public void clearRanges() {
    int oldRowCount = rowCount;
    rowCount = 0;

    rows.removeAllElements();
    elementCount = 0;

    if (oldRowCount > 0) {
      fireTableRowsDeleted(0, oldRowCount - 1);
    }
  }
}
