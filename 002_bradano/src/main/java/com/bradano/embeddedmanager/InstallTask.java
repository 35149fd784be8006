package com.bradano.embeddedmanager;

import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Runs the install steps of the check and install window off the event dispatch thread: the
 * licence server checks when internet activation was chosen, then the database, then the
 * optional offer of a scan of the local subnet.
 */
final class InstallTask extends SwingWorker<Boolean, Void> {

  private CheckAndInstallWindow owner;

  InstallTask(CheckAndInstallWindow owner) {
    this.owner = owner;
  }

  @Override
  protected final Boolean doInBackground() {

    boolean success = true;

    // checkOnly is set when internet activation was chosen: the server must be reachable and
    // must have the licence available.
    if (owner.checkOnly) {
      owner.appendLog("Contacting licence server " + AppConfig.licenceServer + "...");
      success = owner.runInstall() && owner.runInstallAlternate();
      if (!success) {
        owner.appendLog("Licence activation failed.");
      }
    }

    if (success) {
      owner.appendLog("Creating application database...");
      success = new AppConfig().createDatabase();
      owner.appendLog(success ? "Database created successfully." : "Failed to create database.");
    }
    return success;
  }

  /**
   * Runs on the event dispatch thread once the steps are done, and enables Finish on success,
   * otherwise Retry and Cancel.
   */
  @Override
  protected final void done() {

    boolean success = false;
    try {
      success = get();
    } catch (Exception ex) {
      CheckAndInstallWindow.LOG.warn("Install error", ex);
    }

    if (success && CheckAndInstallWindow.verboseLogging) {
      offerSubnetScan();
    }

    owner.installSucceeded = success;
    owner.statusLabel.setText(success
        ? "Installation complete. Click Finish to close the installer."
        : "Installation failed. Click Retry to try again, or Cancel Install.");
    owner.finishButton.setEnabled(success);
    owner.retryButton.setEnabled(!success);
    owner.cancelButton.setEnabled(!success);
  }

  /**
   * Asks whether the service should scan addresses 1-254 of this computer's subnet, and if so
   * sets the webinf flag the service reads at its first start.
   */
  private void offerSubnetScan() {

    final String[] octets = CheckAndInstallWindow.getLocalHostIpOctets();
    if (octets == null || octets.length != 4) {
      return;
    }
    final String range = octets[0] + "." + octets[1] + "." + octets[2] + ".1-254";

    final int choice = JOptionPane.showConfirmDialog(owner,
        "Would you like the local network " + range + " to be scanned for devices?",
        "Network Discovery", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

    if (choice == JOptionPane.YES_OPTION) {
      try (Connection connection = AppConfig.openEmbeddedConnection(AppConfig.databaseLocation, false);
          Statement statement = connection.createStatement()) {
        DatabaseManager.updateWebinf(statement, "add_subnet_disco", "Y");
        owner.appendLog("The local network " + range + " will be scanned when the service starts.");
      } catch (Exception ex) {
        CheckAndInstallWindow.LOG.warn("Error setting the subnet scan", ex);
      }
    }
  }
}
