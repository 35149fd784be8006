package com.bradano.embeddedmanager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Handles a request to close the window
 */
final class WindowCloseHandler extends WindowAdapter {
 
  private CheckAndInstallWindow owner;
  
  WindowCloseHandler(CheckAndInstallWindow owner) {
    this.owner = owner;
  }
  
  /**
   * Attempts to close the window 
   * @param evt the window event
   */
  @Override
  public final void windowClosing(final WindowEvent evt) {
    // This is the only path for a title-bar close, since the frame uses DO_NOTHING_ON_CLOSE.
    // closeWindow decides whether to exit.
    owner.closeWindow();
  }
}
