package com.bradano.counters;

// Holds a count value and its count code
final class CountEntry {
   /**
    * Both fields start at zero and are set directly by the counters in this package.
    */
   int value = 0;
   int code = 0;
}
