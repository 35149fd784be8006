/*
 * Relays every action event it receives to the owning frame's onImport handler. The event itself
 * is ignored.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ImportActionListener implements ActionListener {
  private ManagerFrame owner = null;

  ImportActionListener(ManagerFrame w_) {
    super();
    owner=w_;
  }
  public final void actionPerformed(ActionEvent e) {
    owner.onImport();
  }
}
