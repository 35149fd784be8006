/*
 * Calls the text viewer's saveOutput when a mouse button is released over the component; keyboard
 * activation does not reach it.
 */
package com.bradano.embeddedmanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TextSaveClickListener
    extends MouseAdapter {

  private TextResultViewer owner;

  TextSaveClickListener(final TextResultViewer parent) {
    owner = parent;
  }

  public final void mouseReleased(final MouseEvent event) {
    owner.saveOutput();
  }

}
