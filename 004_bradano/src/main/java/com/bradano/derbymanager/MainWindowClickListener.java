package com.bradano.derbymanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards every mouse click, with the frame it was built for, to onRunClick.
 */
final class MainWindowClickListener extends MouseAdapter{

    private DerbyManagerFrame mainWindow;
    
    MainWindowClickListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void mouseClicked(MouseEvent e){
            mainWindow.onRunClick(e); 
    }
    
}
