/*
 * Action listener that calls the static ManagerFrame.onAaAction on every action event, without
 * going through a frame instance.
 */
package com.bradano.embeddedmanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StaticAaActionListener implements ActionListener {
    
   private ManagerFrame _mf=null;
    
   StaticAaActionListener(ManagerFrame mf) {
      _mf=mf;
   }
    
   final public void actionPerformed(ActionEvent ae)
   {
    
	   ManagerFrame.onAaAction();
	   
   }
}
