/*
 * Kinds of counter data a device was found to offer; NONE means none was found.
 */
package com.bradano.counters;

enum CountModel
{
  NONE,
  BASIC_TOTALS,
  IMPRESSION_TOTALS,
  DETAIL_TOTALS;
}
