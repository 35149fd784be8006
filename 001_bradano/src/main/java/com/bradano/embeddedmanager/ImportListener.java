/*
 * Forwards an Import button press to its owning dialog, which validates the typed pairs and
 * inserts them into the database.
 */
package com.bradano.embeddedmanager;

/**
* ImportListener.java
*
* Event handler for the import dialog
 */

final class ImportListener implements java.awt.event.ActionListener
{
   private ImportDialog				dialog;
   
   ImportListener( ImportDialog owner )
   {
      dialog = owner;
   }
   
   public final void actionPerformed( java.awt.event.ActionEvent evt )
   {
      dialog.importAddresses();
   }
   
}
