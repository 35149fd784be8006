package com.bradano.derbymanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards every mouse click, with its frame, to onAboutClick; it holds no other state.
 */
final class MainWindowSecondClickListener extends MouseAdapter{

    private DerbyManagerFrame mainWindow;
    
    
    MainWindowSecondClickListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void mouseClicked(MouseEvent e){
        mainWindow.onAboutClick(e);        
    }
    
}
