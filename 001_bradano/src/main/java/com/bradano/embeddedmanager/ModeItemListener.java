/*
 * Relays every item state change to the owning frame's onModeChanged handler, for both selection
 * and deselection.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ModeItemListener implements ItemListener {
  private ManagerFrame owner = null;

  ModeItemListener(ManagerFrame w_) {
    super();
    owner=w_;
  }

  public final void itemStateChanged(ItemEvent e) {
    owner.onModeChanged();
  }
}
