package com.bradano.embeddedmanager;

/**
 * A Runnable class to append a line to the log 
 */
final class LogAppender implements Runnable {
  
  private CheckAndInstallWindow owner;
  
  private String logLine;
  
  
  LogAppender(CheckAndInstallWindow owner, String logLine) {
    this.owner = owner;
    this.logLine = logLine;
  }

  @Override
  public final void run() {

      // Runs on the event dispatch thread via appendLog. Moving the caret to the end afterwards
      // keeps the newest line in view.
      owner.logArea.append(logLine + "\n");

    // auto-scroll to end of log as lines are added
    owner.logArea.setCaretPosition(
        owner.logArea.getText().length());
  }
}
