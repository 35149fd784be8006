package com.bradano.embeddedmanager;

// Plain holder for one user row; the table model reads and writes the members directly
public final class UserEntry {

  String account = null;
  /**
   * Only a leading "N" or null counts as not admin when the table shows this field.
   */
  String admin = "No";
  boolean enabled = false;
  boolean notified = false;
  String email = null;

}
