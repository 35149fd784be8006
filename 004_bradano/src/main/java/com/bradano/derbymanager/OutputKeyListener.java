package com.bradano.derbymanager;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards every key released in the output area to onOutputAreaKey, after the text has changed.
 */
final class OutputKeyListener extends KeyAdapter{

    private DerbyManagerFrame mainWindow;
    
    OutputKeyListener(DerbyManagerFrame dbu){
        mainWindow = dbu;
    }
    
    public final void keyReleased(KeyEvent e){
        mainWindow.onOutputAreaKey(e);
    }
    
}
