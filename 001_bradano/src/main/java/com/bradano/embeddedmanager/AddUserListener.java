/*
 * Forwards every action event from the control it is registered on to the owning frame's addUser
 * method; the event itself is ignored.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddUserListener
    implements ActionListener {

  private ManagerFrame owner;

  AddUserListener(final ManagerFrame parent) {
    owner = parent;
  }

  public final void actionPerformed(final ActionEvent event) {
    owner.addUser();
  }

}
