/*
 * Calls the owning frame's alertToggled on every item state change, so both selecting and
 * deselecting trigger it.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class AlertToggleListener
    implements ItemListener {

  private ManagerFrame owner;

  AlertToggleListener(final ManagerFrame parent) {
    owner = parent;
  }

  public final void itemStateChanged(final ItemEvent event) {
    owner.alertToggled();
  }

}
