/*
 * On a click, reads the selected row of the owner's range table and looks up its entry in the
 * owner's range model. It then sets the start and stop buttons and the status text from that
 * entry's flag, writing the frame's fields directly and keeping no state of its own.
 */
package com.bradano.embeddedmanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class RowSelectionMouseAdapter extends MouseAdapter {
  private ManagerFrame owner;

  RowSelectionMouseAdapter(ManagerFrame w_) {
    super();
    owner = w_;
  }

  public final void mouseClicked(MouseEvent e_) {
    if( e_.getID() == MouseEvent.MOUSE_CLICKED ) {
      int row_ = owner.rangeTable.getSelectedRow();
      // Nothing changes when no row is selected (-1) or the model returns null for that row.
      if( row_ >= 0 ) {
        RangeEntry re_ = owner.rangeModel.getRange(row_);
        if( re_ != null ) {
          switch( re_.enabledFlag ) {
            case 'F' :
              owner.startButton.setEnabled(false);
              owner.stopButton.setEnabled(true);
              owner.statusLabel.setText("Fast discovery "+re_.slot);
              break;
            case 'N' :
              owner.startButton.setEnabled(true);
              owner.stopButton.setEnabled(false);
              owner.statusLabel.setText("Inactive discovery "+re_.slot);
              break;
            case 'R' :
            // Any flag other than 'F' or 'N' is shown as repeating, with only stop enabled.
            default :
              owner.startButton.setEnabled(false);
              owner.stopButton.setEnabled(true);
              owner.statusLabel.setText("Repeating discovery "+re_.slot);
              break;
          }
        }
      }
    }
  }

}
