/*
 * Mutable source-to-target record that starts with index -1, status 'Y' and its creation time, and
 * prints as one line.
 */
package com.bradano.embeddedmanager;

public final class PdRecord
{
   int       index = -1;
   String   source = null;

   String   target = null;

   java.util.Date   timestamp = new java.util.Date();
   char     status = 'Y';
   
   PdRecord()
   {
      
   }
   
   public final String toString()
   {
      return "PD " + source + " -> " + target + " is " + status + " " + timestamp.toString();
   }

}
