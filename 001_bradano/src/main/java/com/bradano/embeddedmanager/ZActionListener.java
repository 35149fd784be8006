/*
 * Action listener that forwards every action event to its ManagerFrame's onZAction method,
 * ignoring the event's details.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ZActionListener implements ActionListener {
    
   private ManagerFrame _mf=null;
    
   ZActionListener(ManagerFrame mf) {
      _mf=mf;
   }
    
   final public void actionPerformed(ActionEvent ae)
   {
     _mf.onZAction();
   }
}
