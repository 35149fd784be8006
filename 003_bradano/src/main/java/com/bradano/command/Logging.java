package com.bradano.command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared logger of the command classes.
 */
final class Logging {
  static final Logger log = LoggerFactory.getLogger("com.bradano.command");

  private Logging() {
  }
}
