package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action to re-try installation after error
 */
final class RetryListener implements ActionListener {
  
  private CheckAndInstallWindow owner;
  
  RetryListener(CheckAndInstallWindow owner) {

    this.owner = owner;
  }
  
  /**
   * Closes this window and opens the install window if activated,
   * otherwise the proxy settings frame.
   */
  @Override
  public final void actionPerformed(ActionEvent evt) {

    // Set before the next window opens. runInstallTask resets it to false at the start of each
    // run.
    AppConfig.dbArchived = true;
    owner.dispose();

    // Open the appropriate frame according to the result
    if (owner.activated) {
      // activated is set only after a successful licence server check in runInstall. Otherwise the
      // proxy settings frame is shown.
      InstallWindow iw = new InstallWindow();
      iw.setVisible(true);
    } else {
      ProxySettingsFrame psf = new ProxySettingsFrame();
      psf.setVisible(true);
    }
  }

}
