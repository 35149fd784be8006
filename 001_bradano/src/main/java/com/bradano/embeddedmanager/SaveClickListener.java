/*
 * Calls the report viewer's saveOutput when a mouse button is released over the component;
 * keyboard activation does not reach it.
 */
package com.bradano.embeddedmanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SaveClickListener
    extends MouseAdapter {

  private HtmlReportViewer owner;

  SaveClickListener(final HtmlReportViewer parent) {
    owner = parent;
  }

  public final void mouseReleased(final MouseEvent event) {
    owner.saveOutput();
  }

}
