package com.bradano.derbymanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards every mouse click, with its frame, to access$700; it holds no other state.
 */
final class MainWindowSecondClickListener extends MouseAdapter{

    private DerbyManagerFrame mainWindow;
    
    
    MainWindowSecondClickListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void mouseClicked(MouseEvent e){
        DerbyManagerFrame.access$700(mainWindow,e);        
    }
    
}
