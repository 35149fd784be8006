/*
 * Relays every action event it receives to the owning frame's onApply handler. The event itself is
 * ignored.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyActionListener implements ActionListener {
  private ManagerFrame owner = null;

  ApplyActionListener(ManagerFrame w_) {
    super();
    owner=w_;
  }
  public final void actionPerformed(ActionEvent e_) {
    owner.onApply();
  }
}
