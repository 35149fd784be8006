/*
 * Forwards every action event from its control to the owning frame's editUser method; the event
 * details are ignored.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EditUserListener
    implements ActionListener {

  private ManagerFrame owner;

  EditUserListener(final ManagerFrame parent) {
    owner = parent;
  }

  public final void actionPerformed(final ActionEvent event) {
    owner.editUser();
  }

}
