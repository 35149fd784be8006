/*
 * Hands the Finish button press to the owner's exitInstaller, which disposes the window and exits
 * with the recorded install status.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action to finish/quit the program
 */
final class FinishListener implements ActionListener {
  
  private CheckAndInstallWindow owner;
  
  FinishListener(CheckAndInstallWindow owner) {
    this.owner = owner;
  }
  
  /**
   * Exit the installer
   */
  @Override
  public final void actionPerformed(ActionEvent evt) {
    owner.exitInstaller();
  }

}
