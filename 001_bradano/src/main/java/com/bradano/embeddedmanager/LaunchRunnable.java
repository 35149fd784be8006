/*
 * Each call to run constructs a new ManagerFrame and keeps no reference to it.
 */
package com.bradano.embeddedmanager;

final class LaunchRunnable implements Runnable
{

   public final void run()
   {
      new ManagerFrame();
   }
   
}
