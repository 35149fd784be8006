package com.bradano.embeddedmanager;

/**
 * Represents a row of the IP range table.
 */
public final class RangeEntry {

  int slot = -1;
  
  String name = "New Devices";
  int[] ipOctets = new int[4];

  int endIp = 0;
  char enabledFlag = 'F';

  RangeEntry() { }

  /**
   * Every flag except N counts as enabled, including the default F.
   */
  final boolean isEnabled() {
    if (enabledFlag != 'N') { return true; }
    return false;
  }
}
