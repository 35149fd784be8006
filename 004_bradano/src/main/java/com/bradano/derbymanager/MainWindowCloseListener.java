package com.bradano.derbymanager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Passes the window-closing event, with its frame, to onWindowClosing. This adapter adds no behaviour
 * of its own.
 */
final class MainWindowCloseListener extends WindowAdapter {

    private DerbyManagerFrame mainWindow;
    
    MainWindowCloseListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    
    public final void windowClosing(WindowEvent e){
        mainWindow.onWindowClosing(e);
    }
  
    
}
