/*
 * Parses dotted version strings into epoch, major, minor and patch numbers, and renders them back
 * either as a four-part string or as one comparable integer.
 */
package com.bradano.command;

public final class Version
{
  private int       epoch             = 0;
  public int        major             = 0;
  public int        minor             = 0;
  public int        patch             = 0;

  private Version(int epoch, int major, int minor, int patch)
  {
    this.epoch = epoch;
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  /**
   * Epoch is left out, e.g. 2.3.4 gives 2,003,004. A minor or patch of 1000 or more spills into
   * the next field, and a major above 2147 overflows int.
   */
  public final int toNumber()
  {
    return (major*1000000) + (minor*1000) + patch;
  }

  public static Version parse(final String versionString)
  {
    int epoch       = 0;
    int major       = 0;
    int minor       = 0;
    int patch       = 0;

    try
    {
      String [] verSplit  = versionString.split("[.]");

      if (verSplit.length > 1)
        epoch   = Integer.parseInt(verSplit[0]);
      if (verSplit.length == 3)
      {
        major   = Integer.parseInt(verSplit[1]);
        patch   = Integer.parseInt(verSplit[2]);
      }
      else if (verSplit.length == 4)
      {
        major   = Integer.parseInt(verSplit[1]);
        minor   = Integer.parseInt(verSplit[2]);
        patch   = Integer.parseInt(verSplit[3]);
      }
    }
    catch (Exception ex)
    {
      Logging.log.error("Error parsing version string " + versionString, ex);
      return null;
    }

    return new Version(epoch, major, minor, patch);
  }

  @Override
  public final String toString()
  {
    return String.format("%d.%d.%d.%d", epoch, major, minor, patch);
  }
}
