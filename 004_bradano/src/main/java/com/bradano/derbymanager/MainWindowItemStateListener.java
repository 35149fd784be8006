package com.bradano.derbymanager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Passes every item event, selection or deselection, with its frame to onDbTypeChanged.
 */
final class MainWindowItemStateListener implements ItemListener{
    
    private DerbyManagerFrame mainWindow;
    MainWindowItemStateListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
 
    
    public final void itemStateChanged(ItemEvent e){
        mainWindow.onDbTypeChanged(e);
    }
      
   
}
