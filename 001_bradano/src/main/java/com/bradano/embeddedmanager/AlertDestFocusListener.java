/*
 * Calls the owning frame's alertDestFocused whenever the watched component gains keyboard focus;
 * losing focus does nothing.
 */
package com.bradano.embeddedmanager;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class AlertDestFocusListener extends FocusAdapter {

  private ManagerFrame owner;

  AlertDestFocusListener(final ManagerFrame parent) {
    owner = parent;
  }

  public final void focusGained(final FocusEvent e) {
    owner.alertDestFocused();
  }
}
