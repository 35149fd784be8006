package com.bradano.derbymanager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item events fire for both selection and deselection; each one goes to onDefaultLocationChanged with the frame.
 */
final class MainWindowComboListener implements ItemListener{
    
    private DerbyManagerFrame mainWindow;
    
    MainWindowComboListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    } 
            
    public final void itemStateChanged(ItemEvent e){
            
        mainWindow.onDefaultLocationChanged(e);
        
    }
    
}
