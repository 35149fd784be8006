/*
 * Holds a growing list of PdRecord rows for a three-column table of zone, host and enabled flag.
 * addRow appends a record and fires an insert event, and clearRows empties the list and fires a
 * delete event. Cell edits write straight into the stored record. Bad indexes or values are caught
 * and give null or no change instead of an exception.
 */
package com.bradano.embeddedmanager;

import java.util.Date;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public final class ZoneTableModel extends AbstractTableModel {
	private int columnCount = 3;

	private static int counter = 0;

	private int rowCount=0;
	private int nextRowIndex=0;

	private Vector rows=null;
	private static final String[] columnNames = {"Zone", "Host Name/IP", "Enabled"};
	public ZoneTableModel() {
		super();

		rows = new Vector(4, 2);
	}

	public final Object getValueAt(int row, int col) {
		PdRecord r_;
		try {
			r_ = (PdRecord) rows.elementAt(row);
 			switch (col) {
			case 0:
				return r_.source;
			case 1:
				return r_.target;
			case 2:
				return (r_.status == 'Y') ? "Yes" : "No";
			}
		} catch (Exception ex) {
			return null;
		}
		return null;
	}
	public final void setValueAt(Object obj, int row, int col) {
		PdRecord r_;
		try {
			r_ = (PdRecord) rows.elementAt(row);
			String s_;
			switch (col) {
			case 0:
				r_.source = obj.toString().trim();
				break;
			case 1:
				r_.target = obj.toString().trim();
				break;
			case 2:
				// For example "yes" becomes "YES" and stores 'Y', while "maybe" stores 'N'.
				s_ = obj.toString().toUpperCase().trim();
				if (s_.matches("[NY].*")) {
					r_.status = s_.charAt(0);
				} else {
					r_.status ='N';
				}
				break;
			default:
				return;
			}
			fireTableCellUpdated(row, col);
		} catch (Exception ex) {
			// A null value or an out-of-range row lands here, leaving the record unchanged and
			// firing no event.
			return;
		}
	}
	public final boolean isCellEditable(int rowIndex, int columnIndex) { return true; }
	public final Class getColumnClass(int col) {
		return (col < 3) ? String.class : Date.class;
	}
	public final String getColumnName(int col) {
		try {
			return columnNames[col];
		} catch (Exception ex) {
		}
		// Columns past the named ones get a generated name, e.g. "Col 3".
		return ("Col "+col);
	}
	public final PdRecord getRow(int row) {
		try {
			return (PdRecord) rows.elementAt(row);
		} catch (Exception ex) {
			return null;
		}
	}
	public final int getColumnCount() {
		return columnCount;
	}
	public final int getRowCount() {
		if( rowCount >= 0 ) {
			return rowCount;
		}
		return 0;
	}
	public final void addRow(PdRecord row_) {
		boolean insert_=false;
		
	  // Traced from empty: rowCount and nextRowIndex are both 0, so rowCount becomes 1 and a
	  // rows-inserted event for (0,0) is fired.
	  if( rowCount <= nextRowIndex ) {
		rowCount++;
		insert_ = true;
	   } 
	   int i_ = nextRowIndex;
		rows.addElement(row_);
		nextRowIndex++;
		// TRUE insert
		if( insert_ ) {
			fireTableRowsInserted(i_, i_);
			return;
		}
		fireTableRowsUpdated(i_, i_);
	}
	public final void clearRows() {
		// The old count is kept so the event covers rows 0 to x_-1. For example, 5 rows fire a
		// delete for (0,4), and an empty model fires nothing.
		int x_ = rowCount;
		rowCount=0;
		rows.removeAllElements();
		nextRowIndex=0;
		if( x_ > 0 ) {
			fireTableRowsDeleted(0, x_ - 1);
		}
	}
	private static final java.text.SimpleDateFormat sdf_ = new java.text.SimpleDateFormat("yyyy-MM-dd");
}
