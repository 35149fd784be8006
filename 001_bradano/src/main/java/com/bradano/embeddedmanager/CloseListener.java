package com.bradano.embeddedmanager;

/**
* CloseListener.java
*
* Event handler that closes the import dialog
 */

final class CloseListener implements java.awt.event.ActionListener
{
   private ImportDialog				dialog;
   
   CloseListener( ImportDialog owner )
   {
      dialog = owner;
   }
   
   /**
    * Disposes the owning dialog; the statement it was given stays open.
    */
   public final void actionPerformed( java.awt.event.ActionEvent evt )
   {
      dialog.dispose();
   }
}
