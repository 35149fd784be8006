/*
 * Relays every action event it receives to the owning frame's onDelete handler, without inspecting
 * the event object.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DeleteActionListener implements ActionListener {
  private ManagerFrame owner = null;

  DeleteActionListener(ManagerFrame w_) {
    super();
    owner=w_;
  }
  public final void actionPerformed(ActionEvent e_) {
    owner.onDelete();
  }
}
