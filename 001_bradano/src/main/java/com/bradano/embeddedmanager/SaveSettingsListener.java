/*
 * Forwards every action event from its control to the owning frame's saveSettings method; the
 * event details are ignored.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveSettingsListener
    implements ActionListener {

  private ManagerFrame owner;

  SaveSettingsListener(final ManagerFrame parent) {
    owner = parent;
  }

  public final void actionPerformed(final ActionEvent event) {
    owner.saveSettings();
  }

}
