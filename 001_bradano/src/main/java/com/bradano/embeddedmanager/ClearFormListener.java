/*
 * Forwards every action event from its control to the owning frame's clearForm method; the event
 * details are ignored.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearFormListener
    implements ActionListener {

  private ManagerFrame owner;

  ClearFormListener(final ManagerFrame parent) {
    owner = parent;
  }

  public final void actionPerformed(final ActionEvent event) {
    owner.clearForm();
  }

}
