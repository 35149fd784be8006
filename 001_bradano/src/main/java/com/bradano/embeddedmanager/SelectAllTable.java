/*
 * Extends a Swing table so that starting a cell edit can select the editor's whole text, depending
 * on what started the edit. Key, action and mouse triggers each have their own flag. All three
 * start false and are set together by enableSelectAllOnEdit, so no text is selected until it is
 * called with true.
 */
package com.bradano.embeddedmanager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public final class SelectAllTable extends JTable {
  private boolean selectOnMouse=false;
  private boolean selectOnAction=false;
  private boolean selectOnKey=false;

  public SelectAllTable() {
    this(null, null, null);
  }

  private SelectAllTable(TableModel m, TableColumnModel c, ListSelectionModel s) {
    super(null, null, null);
  }

  public final boolean editCellAt(int row, int col, EventObject e) {
    // The superclass call runs first because it creates the editor component that is looked up
    // next.
    boolean rv_ = super.editCellAt(row, col, e);
    if( selectOnMouse || selectOnAction || selectOnKey ) {
      Component c_ = getEditorComponent();
      if( c_ != null && (c_ instanceof JTextComponent)) {
        // A null event means the edit was started from code, so text is selected whenever any
        // trigger flag is set.
        if( e == null ) {
          ((JTextComponent) c_).selectAll();
        } else if (e instanceof KeyEvent && selectOnKey ) {
          ((JTextComponent)c_).selectAll();
        } else if (e instanceof ActionEvent && selectOnAction ) {
          ((JTextComponent)c_).selectAll();
       } else
      if( e instanceof MouseEvent && selectOnMouse ) {
          // defer until the mouse event has placed the caret
          SwingUtilities.invokeLater(new SelectAllRunnable(this, c_));
       }
      }
    }
    return rv_;
  }
  /**
   * Turns select-all on or off for mouse, action and key triggers at once.
   */
  public final void enableSelectAllOnEdit(boolean B) {
    selectOnMouse=B;
    selectOnAction=B;
    selectOnKey=B;
  }

}
