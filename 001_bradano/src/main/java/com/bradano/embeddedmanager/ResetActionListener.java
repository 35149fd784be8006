/*
 * Relays every action event it receives to the owning frame's onReset handler. The event itself is
 * ignored.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetActionListener implements ActionListener {
  private ManagerFrame owner = null;

  ResetActionListener(ManagerFrame w_) {
    super();
    owner=w_;
  }
  public final void actionPerformed(ActionEvent e_) {
    owner.onReset();
  }
}
