/*
 * Asks the user to confirm abandoning an unfinished installation and, only on Yes, disposes the
 * owning window and ends the JVM with status 1.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Action to cancel rest of installation
 */
final class CancelListener implements ActionListener {
  
  private CheckAndInstallWindow owner;
  
  CancelListener(CheckAndInstallWindow owner) {
    this.owner = owner;
  }
  
  /**
   * Cancels the installation and exits the program
   */
  @Override
  public final void actionPerformed(ActionEvent evt) {

    final int choice =
      JOptionPane.showConfirmDialog(
          owner,
"<html>The required application configuration steps have not yet been completed. "
+ "<br/>If you abort the installation now the installation will need to be run again. "
+ "<br/><br/>Are you sure you wish to cancel the installation at this stage?",
"Cancel Installation",
JOptionPane.YES_NO_OPTION,
JOptionPane.WARNING_MESSAGE);

    // showConfirmDialog returns NO_OPTION or CLOSED_OPTION when the user declines or dismisses the
    // dialog, so only an explicit Yes exits.
    if (choice == JOptionPane.YES_OPTION) {
      owner.dispose();
      System.exit(1);
    }
  }

 
}
