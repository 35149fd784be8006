/*
 * Relays every item state change to the owning frame's onEnabledChanged handler, whether the item
 * was selected or deselected.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class EnabledItemListener implements ItemListener {
  private ManagerFrame owner = null;

  EnabledItemListener(ManagerFrame w_) {
    super();
    owner=w_;
  }
  public final void itemStateChanged(ItemEvent e) {
    owner.onEnabledChanged();
  }
}
