package com.bradano.embeddedmanager;

import com.bradano.licence.LogSink;

/**
 * Passes the licence server check messages to the install window's log.
 */
final class InstallCheck implements LogSink {

  private CheckAndInstallWindow owner;

  InstallCheck(CheckAndInstallWindow owner) {
    this.owner = owner;
  }

  @Override
  public final void onStatus(String message) {
    owner.appendLog(message);
  }
}
