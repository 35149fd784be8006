package com.bradano.derbymanager;

import java.awt.event.ItemListener;
import java.awt.event.ItemEvent;

/**
 * Passes every item event of the tabs box, checked or unchecked, to onTabsChanged.
 */
final class SeparatorListener implements ItemListener{

    private DerbyManagerFrame mainWindow;
    
    SeparatorListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void itemStateChanged(ItemEvent e){
        mainWindow.onTabsChanged(e);
    }
    
}
