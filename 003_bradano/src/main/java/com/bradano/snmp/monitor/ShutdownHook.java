/*
 * Runs as a thread: it logs a licence message, prints a timestamped banner and silences the root
 * logback logger. It then stops the Derby network server and waits in
 * SimpleStartup.waitForShutdown.
 */
package com.bradano.snmp.monitor;

import ch.qos.logback.classic.Level;

import com.bradano.core.LicenceManager;

import org.apache.derby.drda.NetworkServerControl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ShutdownHook extends Thread {
  @Override
  public final void run() {
    // A failed licence log is swallowed so the remaining shutdown steps still run.
    try {
      new LicenceManager().logMessage("SU", "Shutting down service");
    } catch (Exception e) {
    }
    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    System.out.println("!!! Shutdown initiated at "
        + LicenceManager.currentLocalTimestamp() + " !!!");
    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    Logger logger;
    if ((logger = LoggerFactory.getLogger("ROOT")) instanceof ch.qos.logback.classic.Logger) {
      ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) logger;
      // The root level is read before it is set to OFF, so SimpleStartup.log keeps logging at the
      // former level.
      Level previousLevel = rootLogger.getLevel();
      rootLogger.setLevel(Level.OFF);
      if (SimpleStartup.log instanceof ch.qos.logback.classic.Logger) {
        ((ch.qos.logback.classic.Logger) SimpleStartup.log).setLevel(previousLevel);
      }
    }
    // A Derby failure is only printed, so the final wait still happens.
    try {
      new NetworkServerControl().shutdown();
    } catch (Exception derbyShutdownException) {
      derbyShutdownException.printStackTrace();
    }
    SimpleStartup.waitForShutdown();
  }
}
