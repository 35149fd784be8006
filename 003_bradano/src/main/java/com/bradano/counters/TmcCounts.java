package com.bradano.counters;

/**
 * Helper class for holding related brothers counts from the encoded total octet string.
 *
 */
final class TmcCounts
{
  /**
   * -1 marks a value the response did not carry.
   */
  private int total = -1;
  private int mono = -1;
  private int colour = -1;
  
  /**
   * Constructor.
   */
  public TmcCounts() {
    // Do nothing
  }
  
  /**
   * Sets the total count.
   * @param count total count value.
   */
  public final void setTotal(int count)
  {
    this.total = count;
  }
  
  /**
   * Sets the mono count value.
   * @param count mono count value.
   */
  public final void setMono(int count)
  {
    this.mono = count;
  }
  
  /**
   * Sets the colour count value.
   * @param count colour count value.
   */
  public final void setColour(int count)
  {
    this.colour = count;
  }
  
  /**
   * Returns a valid mono count or a computed mono count if missing from counters.
   * @return mono count, or -1 if unavailable.
   */
  public final int getMonoCount()
  {
    // If we don't have a mono total, try to work it out from any total and colour values.
    if((this.mono < 0) && (this.total > 0))
    {
      // Assume total includes colour and mono so compute mono. Otherwise, just use the returned total if no colour
      return (this.colour > 0 ? (this.total - this.colour) : this.total);
    }
    return this.mono;
  }
  
  /**
   * Returns the colour count as read from the counters.
   * @return colour count, or -1 if unavailable.
   */
  public final int getColourCount()
  {
    // caller should apply appropriate checks for monochrome-only devices
    return this.colour;
  }

  @Override
  public final String toString()
  {
    return "TMC{" +
           "total=" + this.total +
           ", mono=" + this.mono +
           ", colour=" + this.colour +
           '}';
  }
}
